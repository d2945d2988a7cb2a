package app.cast.dispatch;

import android.net.Uri;

/**
 * One media track of an RTSP session description: its RTP payload format and the URI its SETUP
 * and feedback address.
 */
public final class TrackState {
    public final RtspStreamKey payload;
    public final Uri uri;

    public TrackState(RtspStreamKey payload, Uri uri) {
        this.payload = payload;
        this.uri = uri;
    }
}
