/*
 * Immutable record of one AudioStatsCollector reading, plus the caller's playback position, state
 * and requested speed at that moment. describe renders every field as one space-separated
 * key=value line prefixed with exo.hls-audio, in the same order as the constructor parameters.
 */
package com.pelvilia.receiver.player.exolegacy;

public final class AudioStatsSnapshot {
    public final long token;
    /**
     * Clock value passed to snapshot; the throttle means snapshots returned by one collector are
     * at least 1000 ms apart.
     */
    public final long atMs;
    public final long positionMs;
    public final long bufferedPositionMs;
    /**
     * state, playing and requestedSpeed come straight from the snapshot call, not from recorded
     * events.
     */
    public final int state;
    public final boolean playing;
    public final float requestedSpeed;
    /**
     * NaN when no speed has been read or the last read failed; describe prints it as NaN.
     */
    public final float effectiveSpeed;
    public final long effectiveSpeedAtMs;
    /**
     * Counters from here on are totals since the collector was created, never deltas between
     * snapshots.
     */
    public final long underruns;
    /**
     * Largest feed gap reported by any underrun, or 0 when none reported one.
     */
    public final long maxFeedGapMs;
    public final long lastUnderrunMs;
    /**
     * Values from the most recent underrun; -1 before any underrun or when its argument was
     * missing.
     */
    public final long bufferSizeBytes;
    public final long bufferSizeMs;
    /**
     * Copied from the collector's advancingCount; the key in describe is advancing.
     */
    public final long advancing;
    public final long lastAdvancingMs;
    public final long sinkErrors;
    public final long codecErrors;
    public final long decoderInitializations;
    public final long speedChanges;
    public final long lastSpeedChangeMs;
    public final long droppedVideoFrames;
    /**
     * sampleRate and channels are -1 until an input format change is recorded.
     */
    public final int sampleRate;
    public final int channels;
    /**
     * mime, decoder and lastError are printed verbatim, so a null would appear as the text null.
     */
    public final String mime;
    public final String decoder;
    public final String lastError;
    public final long videoOffsetUs;
    public final long videoOffsetFrames;
    public final long renderedVideoFrames;

    /**
     * Thirty positional parameters, many of them long; the compiler cannot catch two swapped
     * arguments, so the order must match the fields and the call in AudioStatsCollector.snapshot.
     */
    public AudioStatsSnapshot(long token,
                              long atMs,
                              long positionMs,
                              long bufferedPositionMs,
                              int state,
                              boolean playing,
                              float requestedSpeed,
                              float effectiveSpeed,
                              long effectiveSpeedAtMs,
                              long underruns,
                              long maxFeedGapMs,
                              long lastUnderrunMs,
                              long bufferSizeBytes,
                              long bufferSizeMs,
                              long advancing,
                              long lastAdvancingMs,
                              long sinkErrors,
                              long codecErrors,
                              long decoderInitializations,
                              long speedChanges,
                              long lastSpeedChangeMs,
                              long droppedVideoFrames,
                              int sampleRate,
                              int channels,
                              String mime,
                              String decoder,
                              String lastError,
                              long videoOffsetUs,
                              long videoOffsetFrames,
                              long renderedVideoFrames) {
        this.token = token;
        this.atMs = atMs;
        this.positionMs = positionMs;
        this.bufferedPositionMs = bufferedPositionMs;
        this.state = state;
        this.playing = playing;
        this.requestedSpeed = requestedSpeed;
        this.effectiveSpeed = effectiveSpeed;
        this.effectiveSpeedAtMs = effectiveSpeedAtMs;
        this.underruns = underruns;
        this.maxFeedGapMs = maxFeedGapMs;
        this.lastUnderrunMs = lastUnderrunMs;
        this.bufferSizeBytes = bufferSizeBytes;
        this.bufferSizeMs = bufferSizeMs;
        this.advancing = advancing;
        this.lastAdvancingMs = lastAdvancingMs;
        this.sinkErrors = sinkErrors;
        this.codecErrors = codecErrors;
        this.decoderInitializations = decoderInitializations;
        this.speedChanges = speedChanges;
        this.lastSpeedChangeMs = lastSpeedChangeMs;
        this.droppedVideoFrames = droppedVideoFrames;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.mime = mime;
        this.decoder = decoder;
        this.lastError = lastError;
        this.videoOffsetUs = videoOffsetUs;
        this.videoOffsetFrames = videoOffsetFrames;
        this.renderedVideoFrames = renderedVideoFrames;
    }

    public String describe() {
        // Floats print through Float.toString, so a speed of 1 appears as 1.0; values are not
        // escaped, so a space inside mime, decoder or lastError splits that value across tokens.
        return "exo.hls-audio token=" + token +
                " atMs=" + atMs +
                " positionMs=" + positionMs +
                " bufferedPositionMs=" + bufferedPositionMs +
                " state=" + state +
                " playing=" + playing +
                " requestedSpeed=" + requestedSpeed +
                " effectiveSpeed=" + effectiveSpeed +
                " effectiveSpeedAtMs=" + effectiveSpeedAtMs +
                " underruns=" + underruns +
                " maxFeedGapMs=" + maxFeedGapMs +
                " lastUnderrunMs=" + lastUnderrunMs +
                " bufferSizeBytes=" + bufferSizeBytes +
                " bufferSizeMs=" + bufferSizeMs +
                " advancing=" + advancing +
                " lastAdvancingMs=" + lastAdvancingMs +
                " sinkErrors=" + sinkErrors +
                " codecErrors=" + codecErrors +
                " decoderInitializations=" + decoderInitializations +
                " speedChanges=" + speedChanges +
                " lastSpeedChangeMs=" + lastSpeedChangeMs +
                " droppedVideoFrames=" + droppedVideoFrames +
                " sampleRate=" + sampleRate +
                " channels=" + channels +
                " mime=" + mime +
                " decoder=" + decoder +
                " lastError=" + lastError +
                " videoOffsetUs=" + videoOffsetUs +
                " videoOffsetFrames=" + videoOffsetFrames +
                " renderedVideoFrames=" + renderedVideoFrames;
    }
}
