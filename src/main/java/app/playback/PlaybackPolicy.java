/*
 * Holds immutable playback settings: three media flags kept as given and five durations or limits
 * floored at 0.
 */
package app.playback;

public final class PlaybackPolicy {
    public final boolean audioEnabled;
    public final boolean videoEnabled;
    public final boolean subtitlesEnabled;
    public final long audioDelay;
    public final long videoDelay;
    public final long subtitleDelay;
    public final long stallThreshold;
    public final long bufferLimit;

    public PlaybackPolicy(boolean audioEnabled, boolean videoEnabled, boolean subtitlesEnabled,
                          long audioDelay, long videoDelay, long subtitleDelay,
                          long stallThreshold, long bufferLimit) {
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
        this.subtitlesEnabled = subtitlesEnabled;
        // A negative value such as an audio delay of -250 is stored as 0.
        this.audioDelay = Math.max(0L, audioDelay);
        this.videoDelay = Math.max(0L, videoDelay);
        this.subtitleDelay = Math.max(0L, subtitleDelay);
        this.stallThreshold = Math.max(0L, stallThreshold);
        this.bufferLimit = Math.max(0L, bufferLimit);
    }
}
