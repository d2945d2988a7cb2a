/*
 * Immutable settings for a playback session: adapter, source, start, buffer, timeout and retry
 * times, seek source and a bit matrix.
 */
package app.capability;

import app.update.BitMatrix;

public final class SessionConfig {
    public final PlayerAdapter adapter;
    public final long bufferMs;
    public final long maxRetryMs;
    public final BitMatrix matrix;
    public final SeekSource seekSource;
    public final MediaSource2 source;
    public final long startMs;
    public final long timeoutMs;
    public final long retryMs;

    public SessionConfig(PlayerAdapter adapter, MediaSource2 mediaSource2, long j, long j2, long j3, SeekSource SeekSource, long j4, long j5, BitMatrix bitMatrix) {
        this.adapter = adapter;
        this.source = mediaSource2;
        this.startMs = j;
        this.bufferMs = j2;
        this.timeoutMs = j3;
        this.seekSource = SeekSource;
        this.retryMs = j4;
        // Only the maximum retry time is clamped to 0; the other times are stored as given,
        // negatives included.
        this.maxRetryMs = Math.max(0, j5);
        this.matrix = bitMatrix;
    }
}
