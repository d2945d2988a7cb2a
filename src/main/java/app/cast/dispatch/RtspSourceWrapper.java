/*
 * Exposes an RtspMediaSource as a SourceHandle by holding it in a final field.
 */
package app.cast.dispatch;

import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;

public final class RtspSourceWrapper implements SourceHandle {

    public final RtspMediaSource mediaSource;

    public RtspSourceWrapper(RtspMediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }
}
