package app.rtcp;

/** Names of the key-frame request types that LiveFeedbackController sends over RTCP feedback. */
public final class RtcpRequestTypes {
    public static final int PLI = 1;
    public static final int FIR = 2;

    private RtcpRequestTypes() {
    }

    /** 1 is a picture-loss indication (normal request), 2 a full intra request (forced). */
    public static String nameOf(final int type) {
        switch (type) {
            case PLI:
                return "PLI";
            case FIR:
                return "FIR";
            default:
                return "UNKNOWN";
        }
    }
}
