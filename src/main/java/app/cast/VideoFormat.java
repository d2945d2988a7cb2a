/*
 * Immutable video track description, set once in the constructor: size, playback snapshot, URL,
 * frame rate, live flag, track check and start offset.
 */
package app.cast;

import app.capability.GuardedCheck;
import app.capability.PlaybackSnapshot;

/** 视频轨道格式快照 */
public final class VideoFormat {
    public final GuardedCheck trackInfo;
    public final long startOffsetUs;
    public final int width;
    public final int height;
    public final PlaybackSnapshot format;
    public final String url;
    public final String failureMessage;
    public final long timeoutMs;
    public final float frameRate;
    public final boolean isLive;

    public VideoFormat(
            int width,
            int height,
            PlaybackSnapshot format,
            String url,
            String mimeType,
            long bitrate,
            float frameRate,
            boolean isLive,
            GuardedCheck trackInfo,
            long startOffsetUs) {
        this.trackInfo = trackInfo;
        this.startOffsetUs = startOffsetUs;
        this.width = width;
        this.height = height;
        this.format = format;
        this.url = url;
        // The mimeType argument is stored as failureMessage and the bitrate argument as timeoutMs,
        // so readers find those values under these fields.
        this.failureMessage = mimeType;
        this.timeoutMs = bitrate;
        this.frameRate = frameRate;
        this.isLive = isLive;
    }
}
