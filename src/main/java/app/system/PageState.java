/*
 * Two volatile flags, read and written across threads without locking.
 */
package app.system;

public final class PageState {

    public volatile boolean loaded;
    public volatile boolean failed;
}
