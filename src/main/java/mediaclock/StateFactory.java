package mediaclock;

/** Makes the freshness state of a gate that only observes (mode 2), for the given platform level. */
public final class StateFactory {

    private StateFactory() {
    }

    public static FreshnessState create(int sdkInt) {
        return new FreshnessState(2, 0L, 0L, false);
    }
}
