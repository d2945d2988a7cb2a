/*
 * Storage isolation states read by createEngine, which never builds a WebView under UNCONFIRMED.
 */
package app.system;

public enum StorageIsolationMode {
    UNCONFIRMED,
    APP_EXCLUSIVE,
    DEDICATED_SUFFIX_PROCESS;
}
