package cast.route;

/** Whether a media may take the native RTSP route, with the reason logged and reported. */
public final class Eligibility {
    public final boolean eligible;
    public final String reason;

    public Eligibility(boolean eligible, String reason) {
        this.eligible = eligible;
        this.reason = reason == null ? "" : reason;
    }

    public static Eligibility rejected(String reason) {
        return new Eligibility(false, reason);
    }
}
