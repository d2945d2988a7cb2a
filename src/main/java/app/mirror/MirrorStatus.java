package app.mirror;

/**
 * What the AirPlay host reports about itself: whether the host runs, whether the runtime is
 * healthy (discovery enabled), whether the receiver is advertised, and its state name.
 */
public final class MirrorStatus {
    public final boolean hostRunning;
    public final boolean runtimeHealthy;
    public final boolean advertised;
    public final String state;

    public MirrorStatus(boolean hostRunning, boolean runtimeHealthy, boolean advertised, String state) {
        this.hostRunning = hostRunning;
        this.runtimeHealthy = runtimeHealthy;
        this.advertised = advertised;
        this.state = state;
    }
}
