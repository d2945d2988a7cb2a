package app.discovery;

/**
 * Result of a discovery-visibility change (mode 1 public, other modes directed): the outcome code,
 * the requested and current mode, and the status, 1 when the mode was applied and 4 when it was
 * refused.
 */
public final class ServiceDiscoveryState {
    public final int outcome;
    public final int requested;
    public final int current;
    public final int status;
    /** The mode now in effect, compared with a publish mode's priority. */
    public final int code;
    /** The failure kind shown to the user: the outcome code. */
    public final int kind;

    public ServiceDiscoveryState(int outcome, int requested, int current, int status) {
        this.outcome = outcome;
        this.requested = requested;
        this.current = current;
        this.status = status;
        this.code = current;
        this.kind = outcome;
    }

    /** The mode is in effect. */
    public static ServiceDiscoveryState success(int mode) {
        return new ServiceDiscoveryState(1, mode, mode, 1);
    }

    public boolean isSuccess() {
        return status == 1;
    }
}
