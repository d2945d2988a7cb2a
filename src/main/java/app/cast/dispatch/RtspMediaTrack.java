package app.cast.dispatch;

/** Takes the packets that arrive interleaved on the RTSP connection for one channel number. */
public interface RtspMediaTrack {
    void onDataReceived(byte[] data);
}
