package app.cast.dispatch;

/**
 * Where a track's loader hands the RTP packets it received, in sequence order.
 */
public interface BatchUploader {
    void onPacketReady(int trackId, RtpPacketHeader packet);
}
