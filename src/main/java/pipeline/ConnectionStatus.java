package pipeline;

import android.media.AudioTrack;

/**
 * The AudioTrack an RTSP audio pipeline created: the track, the route it got ("low_latency",
 * "game" or "standard"), why a low-latency request fell back ("" when it did not), and the kind
 * code its creator passes (28 for an AudioTrack result).
 */
public final class ConnectionStatus {
    public final AudioTrack track;
    public final String route;
    public final String error;
    public final int kind;

    public ConnectionStatus(AudioTrack track, String route, String error, int kind) {
        this.track = track;
        this.route = route;
        this.error = error;
        this.kind = kind;
    }
}
