package cast.sort;

/**
 * The load of a DASH stream's server time (UTCTiming), for its source: once loaded, the offset
 * between the server's clock and this one is resolved (RuntimeStateHolder's default type).
 */
public abstract class TimeOffsetTask {
    public final DashSource source;

    protected TimeOffsetTask(DashSource source) {
        this.source = source;
    }

    /** Applies the loaded server time and goes on preparing the manifest. */
    public abstract void onResolved();
}
