package playback;

/**
 * Result codes of the RTSP time-stretch path: 1 lets a handoff proceed or accepts an offer; every
 * other code is a rejection reason (see StretchStats).
 */
public final class StretchResults {
    public static final int OK = 1;

    private StretchResults() {
    }

    public static boolean isProceed(int decision) {
        return decision == OK;
    }

    public static boolean isAccepted(int result) {
        return result == OK;
    }
}
