package app.update;

/** Watches a tracked receiver session; a cancelled monitor reports nothing more for it. */
public final class SessionMonitor {
    public volatile boolean cancelled;
}
