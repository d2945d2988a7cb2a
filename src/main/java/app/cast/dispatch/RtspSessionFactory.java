package app.cast.dispatch;

/** Opens the data channel of an RTSP track (the RTP data channel factory the RTSP client takes). */
public interface RtspSessionFactory {
    /** The channel of the given track id, opened. */
    RtspSessionInfo create(int index);

    /** The factory to fall back to when this one's transport fails, or null. */
    RtspSessionFactory next();
}
