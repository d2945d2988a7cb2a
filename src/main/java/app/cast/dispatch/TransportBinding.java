package app.cast.dispatch;

/**
 * One RTSP track's transport setup: the RtcpFeedbackController it feeds (mediaItem) and the
 * transport reason handed on to RtspDiagnosticsListener.onTransportReady.
 */
public final class TransportBinding {

    public final Object mediaItem;

    public final int reason;

    public TransportBinding(Object mediaItem, int reason) {
        this.mediaItem = mediaItem;
        this.reason = reason;
    }
}
