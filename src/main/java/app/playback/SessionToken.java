package app.playback;

/** A snapshot of the RTSP audio pipeline's counters and state, as built by RtspAudioPipeline.buildStats. */
public final class SessionToken {
    public final boolean hasTrack;
    public final long inputBytes;
    public final long outputBytes;
    public final long decodes;
    public final String decoder;
    public final String codec;
    public final long sinkCount;
    public final long timedDecodes;
    public final long averageDecodeUs;
    public final long latencyMs;
    public final long commits;
    public final long cancels;
    public final long unwrappedPlayedFrames;
    public final long clockQueue;
    public final long clockHeadAge;
    public final long clockBytesQueued;
    public final long clockDroppedSamples;
    public final long queueSize;
    public final long queuedBytes;
    public final long totalBuffers;
    public final long queueFreeCount;
    public final long trimmed;
    public final long poolFreeCount;
    public final long allocatedBytes;
    public final long positionMs;
    public final long writes;
    public final long pulls;
    public final long lags;
    public final long drifts;
    public final long deadlines;
    public final long lates;
    public final int bufferSize;
    public final long earlies;
    public final long buffered;
    public final long corrections;
    public final String stageName;
    public final long lastPositionMs;
    public final int consecutiveCount;
    public final long holdRemainingMs;
    public final long bufferDurationMs;
    public final String mode;
    public final String route;
    public final String audioError;
    public final int frameCount;
    public final long framesWritten;
    public final long underrunTotal;
    public final long deviceFrames;
    public final long pendingFrames;
    public final long duplicates;
    public final long flushes;
    public final long errors;
    public final long maxLag;
    public final long writeCount;
    public final long readCount;
    public final long token;
    public final long timestampNs;
    public final long bytesWritten;
    public final long presentationUs;
    public final long discards;
    public final long dropped;
    public final long stallUs;
    public final long discontinuityCount;
    public final long silenceInserts;
    public final long silenceUs;
    public final long gapSkips;
    public final long gapSkipUs;
    public final long lateDrops;
    public final long lateDropUs;
    public final String gapJson;
    public final String syncJson;
    public final String session;

    public SessionToken(boolean hasTrack, long inputBytes, long outputBytes, long decodes, String decoder,
            String codec, long sinkCount, long timedDecodes, long averageDecodeUs, long latencyMs,
            long commits, long cancels, long unwrappedPlayedFrames, long clockQueue, long clockHeadAge,
            long clockBytesQueued, long clockDroppedSamples, long queueSize, long queuedBytes,
            long totalBuffers, long queueFreeCount, long trimmed, long poolFreeCount, long allocatedBytes,
            long positionMs, long writes, long pulls, long lags, long drifts, long deadlines, long lates,
            int bufferSize, long earlies, long buffered, long corrections, String stageName,
            long lastPositionMs, int consecutiveCount, long holdRemainingMs, long bufferDurationMs,
            String mode, String route, String audioError, int frameCount, long framesWritten,
            long underrunTotal, long deviceFrames, long pendingFrames, long duplicates, long flushes,
            long errors, long maxLag, long writeCount, long readCount, long token, long timestampNs,
            long bytesWritten, long presentationUs, long discards, long dropped, long stallUs,
            long discontinuityCount, long silenceInserts, long silenceUs, long gapSkips, long gapSkipUs,
            long lateDrops, long lateDropUs, String gapJson, String syncJson, String session) {
        this.hasTrack = hasTrack;
        this.inputBytes = inputBytes;
        this.outputBytes = outputBytes;
        this.decodes = decodes;
        this.decoder = decoder;
        this.codec = codec;
        this.sinkCount = sinkCount;
        this.timedDecodes = timedDecodes;
        this.averageDecodeUs = averageDecodeUs;
        this.latencyMs = latencyMs;
        this.commits = commits;
        this.cancels = cancels;
        this.unwrappedPlayedFrames = unwrappedPlayedFrames;
        this.clockQueue = clockQueue;
        this.clockHeadAge = clockHeadAge;
        this.clockBytesQueued = clockBytesQueued;
        this.clockDroppedSamples = clockDroppedSamples;
        this.queueSize = queueSize;
        this.queuedBytes = queuedBytes;
        this.totalBuffers = totalBuffers;
        this.queueFreeCount = queueFreeCount;
        this.trimmed = trimmed;
        this.poolFreeCount = poolFreeCount;
        this.allocatedBytes = allocatedBytes;
        this.positionMs = positionMs;
        this.writes = writes;
        this.pulls = pulls;
        this.lags = lags;
        this.drifts = drifts;
        this.deadlines = deadlines;
        this.lates = lates;
        this.bufferSize = bufferSize;
        this.earlies = earlies;
        this.buffered = buffered;
        this.corrections = corrections;
        this.stageName = stageName;
        this.lastPositionMs = lastPositionMs;
        this.consecutiveCount = consecutiveCount;
        this.holdRemainingMs = holdRemainingMs;
        this.bufferDurationMs = bufferDurationMs;
        this.mode = mode;
        this.route = route;
        this.audioError = audioError;
        this.frameCount = frameCount;
        this.framesWritten = framesWritten;
        this.underrunTotal = underrunTotal;
        this.deviceFrames = deviceFrames;
        this.pendingFrames = pendingFrames;
        this.duplicates = duplicates;
        this.flushes = flushes;
        this.errors = errors;
        this.maxLag = maxLag;
        this.writeCount = writeCount;
        this.readCount = readCount;
        this.token = token;
        this.timestampNs = timestampNs;
        this.bytesWritten = bytesWritten;
        this.presentationUs = presentationUs;
        this.discards = discards;
        this.dropped = dropped;
        this.stallUs = stallUs;
        this.discontinuityCount = discontinuityCount;
        this.silenceInserts = silenceInserts;
        this.silenceUs = silenceUs;
        this.gapSkips = gapSkips;
        this.gapSkipUs = gapSkipUs;
        this.lateDrops = lateDrops;
        this.lateDropUs = lateDropUs;
        this.gapJson = gapJson;
        this.syncJson = syncJson;
        this.session = session;
    }
}
