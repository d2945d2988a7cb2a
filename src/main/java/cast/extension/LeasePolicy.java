/*
 * Contract implemented by AudioWatchdog and LeaseTable: test one key, or drop all state.
 */
package cast.extension;

public interface LeasePolicy {
    boolean isAllowed(String key);
    void clear();
}
