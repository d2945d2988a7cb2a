/*
 * Accumulates audio and video playback statistics from named player events and hands out
 * throttled, immutable copies of them. recordEvent matches each event name, reads positional
 * values from its argument array (index 0 is never read), and updates counters, last-seen times
 * and format fields. snapshot copies every field into an AudioStatsSnapshot at most once per
 * second. Counters are cumulative for the collector's lifetime, and -1, NaN or "unknown" mark
 * values not yet seen.
 */
package com.pelvilia.receiver.player.exolegacy;

import player.legacy.LegacyPlayerUtils;

public final class AudioStatsCollector {
    public final long token;
    /**
     * -1 means no snapshot has been taken yet, so the first call to snapshot always returns one.
     */
    public long lastSnapshotMs = -1L;
    public long underruns;
    public long maxFeedGapMs;
    public long lastUnderrunMs = -1L;
    public long bufferSizeBytes = -1L;
    public long bufferSizeMs = -1L;
    public long advancingCount;
    public long lastAdvancingMs = -1L;
    public long sinkErrors;
    public long codecErrors;
    public long decoderInitializations;
    public long speedChanges;
    public long lastSpeedChangeMs = -1L;
    public float effectiveSpeed = Float.NaN;
    public long effectiveSpeedAtMs = -1L;
    public long droppedVideoFrames;
    public long videoOffsetUs = -1L;
    public long videoOffsetFrames = -1L;
    public long renderedVideoFrames = -1L;
    public int sampleRate = -1;
    public int channels = -1;
    public String mime = "unknown";
    public String decoder = "unknown";
    public String lastError = "none";

    public AudioStatsCollector(long token) {
        this.token = token;
    }

    /**
     * An unrecognized event name changes nothing; nowMs is the caller's clock and is stored as
     * given.
     */
    public final void recordEvent(String event, Object[] args, long nowMs) {
        if ("onAudioUnderrun".equals(event)) {
            underruns++;
            // Buffer sizes are overwritten on each underrun; a missing or non-numeric argument
            // stores -1.
            bufferSizeBytes = argLong(1, args);
            bufferSizeMs = argLong(2, args);
            // Keeps the largest gap seen; a missing argument gives -1, which never lowers it below
            // its starting 0.
            maxFeedGapMs = Math.max(maxFeedGapMs, argLong(3, args));
            lastUnderrunMs = nowMs;
            return;
        }
        if ("onAudioPositionAdvancing".equals(event)) {
            advancingCount++;
            lastAdvancingMs = nowMs;
            return;
        }
        if ("onAudioSinkError".equals(event) || "onAudioCodecError".equals(event)) {
            if ("onAudioSinkError".equals(event)) sinkErrors++;
            else codecErrors++;
            Object error = args != null && args.length > 1 ? args[1] : null;
            // Only the error's simple class name is kept, or unknown when args[1] is absent or
            // null.
            lastError = error == null ? "unknown" : error.getClass().getSimpleName();
            return;
        }
        if ("onAudioDecoderInitialized".equals(event)) {
            // An initialization is counted only when exactly four arguments arrive; otherwise the
            // decoder name is left unchanged too.
            if (args == null || args.length != 4) return;
            decoderInitializations++;
            Object name = args != null && 1 < args.length ? args[1] : null;
            decoder = name instanceof String ? (String) name : "unknown";
            return;
        }
        if ("onAudioInputFormatChanged".equals(event)) {
            Object formatObj = args != null && args.length >= 2 ? args[1] : null;
            sampleRate = LegacyPlayerUtils.readIntField(-1, formatObj, "sampleRate");
            channels = LegacyPlayerUtils.readIntField(-1, formatObj, "channelCount");
            mime = LegacyPlayerUtils.readStringField(formatObj, "sampleMimeType");
            return;
        }
        if ("onDroppedVideoFrames".equals(event)) {
            // Negative or missing counts add 0: args {x, 3} adds 3, and args {x} adds nothing.
            droppedVideoFrames += Math.max(0L, argLong(1, args));
            return;
        }
        if ("onPlaybackParametersChanged".equals(event)) {
            Object params = args != null && 1 < args.length ? args[1] : null;
            try {
                // Reads the public float field speed; a null params object or one without that
                // field resets speed to NaN but keeps the previous effectiveSpeedAtMs.
                effectiveSpeed = params.getClass().getField("speed").getFloat(params);
                effectiveSpeedAtMs = nowMs;
            } catch (ReflectiveOperationException | NullPointerException ignored) {
                effectiveSpeed = Float.NaN;
            }
        }
    }

    public final AudioStatsSnapshot snapshot(long nowMs,
                                             long positionMs,
                                             long bufferedPositionMs,
                                             int state,
                                             boolean playing,
                                             float requestedSpeed) {
        // at most one snapshot per second
        if (lastSnapshotMs >= 0L && nowMs - lastSnapshotMs < 1_000L) return null;
        // Example: snapshots at 1000 and 2000 ms are returned, but one at 1500 ms returns null,
        // because only a gap under 1000 ms is refused; callers must expect null.
        lastSnapshotMs = nowMs;
        return new AudioStatsSnapshot(token,
                nowMs,
                positionMs,
                bufferedPositionMs,
                state,
                playing,
                requestedSpeed,
                effectiveSpeed,
                effectiveSpeedAtMs,
                underruns,
                maxFeedGapMs,
                lastUnderrunMs,
                bufferSizeBytes,
                bufferSizeMs,
                advancingCount,
                lastAdvancingMs,
                sinkErrors,
                codecErrors,
                decoderInitializations,
                speedChanges,
                lastSpeedChangeMs,
                droppedVideoFrames,
                sampleRate,
                channels,
                mime,
                decoder,
                lastError,
                videoOffsetUs,
                videoOffsetFrames,
                renderedVideoFrames);
    }

    /**
     * Returns -1 for a null array, an index past its end or a non-Number value; fractional numbers
     * are truncated by longValue.
     */
    public static long argLong(int i, Object[] args) {
        Object value = args != null && i < args.length ? args[i] : null;
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }
}
