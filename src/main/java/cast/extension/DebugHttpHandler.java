/*
 * Serves the receiver's debug HTTP routes and builds the hand-assembled JSON they return.
 * handleDebugRequest first requires settings.verbose and, when a token is configured, a matching
 * token query parameter. It then strips the query to pick a route and answers from the log buffer,
 * from the AsyncValueCache and DiagnosticResponseCache instances, or by forwarding fault and
 * reconcile routes to the DebugFaultRouter. The static builders (statusJson, mediaClockJson,
 * nativeStatsJson, diagnosticsJson) use a DEFAULT or IDLE instance when given null. The
 * synchronized setters store collaborators and invalidate and refresh the cached snapshot, while
 * applyEnabled turns every cache on or off together. sessionSnapshotJson reads the attached
 * RuntimeSessionBridge to describe session control, dispatch queues, the startup timeline and
 * shell state.
 */
package cast.extension;

import android.os.SystemClock;

import app.cache.net.PlaybackEvent;
import app.cache.net.CastSessionController;
import app.cache.net.PlaybackTrace;
import app.cache.net.FrameTiming;
import app.cache.net.QueueStatus;
import app.cache.net.ReceiverRuntime;
import app.cache.net.ReceiverState;
import app.cache.net.RuntimeSessionBridge;
import app.cache.net.SessionController;
import app.cache.net.SessionState;
import app.cache.net.SessionStats;
import app.cache.net.StopDecision;
import app.cache.net.PlaybackFactTracker;
import app.cast.BacklogReport;
import app.cast.CastLog;
import app.cast.CastReceiver;
import app.cast.DelayedTaskRunner;
import app.cast.DelegatingLogSink;
import app.cast.LiveFeedbackSnapshot;
import app.cast.LogEntryInfo;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.PlaybackCallbacks;
import app.cast.ProjectionSession;
import app.cast.ReceiverSettings;
import app.cast.ReceiverStatus;
import app.cast.StatusProvider;
import app.cast.StatusSnapshot;
import app.capability.CapabilityConfig;
import app.capability.PlayerUiHost;
import app.capability.LatencyStats;
import app.capability.PlaybackConfig;
import app.capability.PlaybackOptions2;
import app.capability.PlaybackSession;
import app.capability.SessionConfig2;
import app.capability.TuningProfile;
import app.cache.net.PlaybackError;
import http.AppInfo;
import app.playback.RuntimeEnums;
import app.cast.IdSequence;
import cast.route.FallbackDecision;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the diagnostic caches and the attached listener, config and session references that the
 * debug routes read. Synchronized methods guard the setters and the fault injector reference.
 */
public final class DebugHttpHandler {
    /**
     * Default page size for /debug/logs.json when the limit parameter is missing or unparsable. It
     * is also the limit recorded in the empty report used when the log buffer returns no batch.
     */
    private static final int STATE_LOG_LIMIT = 300;
    /**
     * Formats with one decimal under Locale.US, so the separator is always a dot whatever the
     * device locale is. For example, 12.36 gives "12.4". NaN, infinities and any negative value
     * all collapse to "0.0", so the output is never negative or non-numeric.
     */
    public static String formatDecimal(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v) || v < 0.0d) return "0.0";
        return String.format(Locale.US, "%.1f", v);
    }
    /**
     * Returns how many milliseconds have passed since timeMs, measured on
     * SystemClock.elapsedRealtime when it can be called. timeMs should come from that same clock.
     * The result is clamped at zero, so with now 5000 and timeMs 5200 it returns 0 rather than
     * -200.
     */
    public static long elapsedRealtimeSince(long timeMs) {
        long now;
        try {
            now = SystemClock.elapsedRealtime();
        } catch (UnsatisfiedLinkError | RuntimeException ignored) {
            // Fall back to wall-clock time when SystemClock cannot be used.
            now = System.currentTimeMillis();
        }
        // The clamp keeps a timestamp that lies in the future, or a mix of clocks after the
        // fallback, from producing a negative age.
        return Math.max(0L, now - timeMs);
    }
    /** Raw path (with query) of the last non-debug request the DLNA server took, for diagnostics. */
    public static volatile String lastRequestPath = "";

    /**
     * Null is stored as an empty string, so readers of lastRequestPath never need a null check.
     * Writes go to a volatile field, so other threads see the newest path.
     */
    public static void recordRequestPath(String path) {
        lastRequestPath = path == null ? "" : path;
    }

    /**
     * Builds a one-line error object with handled set to false, for example
     * errorJson("METHOD_NOT_ALLOWED", "Only GET is supported."). Both strings go through
     * escapeJson, and the trailing newline matches the other JSON bodies this handler returns.
     */
    public static String errorJson(String code, String message) {
        return "{\"handled\":false,\"error\":\"" + escapeJson(code) + "\",\"message\":\"" + escapeJson(message) + "\"}\n";
    }
    /**
     * Escapes only backslash, double quote, carriage return and line feed, and maps null to an
     * empty string. Backslashes are replaced first so the backslashes added by the later
     * replacements are not doubled again. For example, a"b becomes a\"b. Tabs and other control
     * characters pass through unchanged.
     */
    public static String escapeJson(String value) {
        String body = value == null ? "" : value;
        return body
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }
    /**
     * Derives a drop-policy label by checking the config in a fixed priority order, so the first
     * rule that matches wins. The argument must not be null, because its fields are read directly.
     * Example: enabled with no profile name, idleMs 0, maxSamples 0, bufferBytes 0, maxFrames 10,
     * pollMs 100 and warmupMs 60 gives a delta of 40, which is at least 30, so the result is
     * "would_warn_backlog".
     */
    public static String dropPolicyState(SessionConfig2 tick) {
        if (!tick.enabled) return "unavailable";
        TuningProfile baseline = tick.tuningProfile;
        String existing = baseline == null ? "" : baseline.name;
        // A profile name that is neither empty nor "normal" overrides every counter check below
        // and is returned as is.
        if (existing.length() > 0 && !"normal".equals(existing)) return existing;
        if (tick.idleMs > 0) return "would_drop_until_idr";
        if (tick.maxSamples > 0 || tick.bufferBytes > 0L) return "would_request_idr";
        // The delta is pollMs minus warmupMs. It meets the same threshold of 30 as maxFrames, and
        // either one alone triggers the backlog warning.
        long observedDelta = tick.pollMs - tick.warmupMs;
        if (tick.maxFrames >= 30 || observedDelta >= 30) return "would_warn_backlog";
        if (tick.cooldownMs > 0L) return "late_or_duplicate_drops_observed";
        return "normal";
    }
    /**
     * Serialises the live feedback snapshot, using LiveFeedbackSnapshot.IDLE when given null. The
     * JSON keys do not match the field names. The literal passed after each value holds the
     * closing quote and the next key, so a value belongs to the key named in the literal before
     * it. This object is nested as liveRecoveryFeedback inside diagnosticsJson.
     */
    public static String statusJson(LiveFeedbackSnapshot status) {
        LiveFeedbackSnapshot status2 = status == null ? LiveFeedbackSnapshot.IDLE : status;
        StringBuilder builder = new StringBuilder("{\"status\":\"");
        // state is written under "status" and detail under "reason". The second argument supplies
        // the next key, recoveryState, which lastState fills on the following line.
        CastHelpers.appendSanitized(status2.state, "\",\"reason\":\"", builder);
        CastHelpers.appendSanitized(status2.detail, "\",\"recoveryState\":\"", builder);
        CastHelpers.appendSanitized(status2.lastState, "\",\"keyframeRequestCount\":", builder);
        // The counters map as follows: reportCount, ackedCount and nackedCount feed the keyframe
        // keys, requestCount feeds pingCount, and lostCount (on the next line) feeds pongCount.
        // The key names, not the field names, define the output format.
        builder.append(status2.reportCount).append(",\"keyframeAckCount\":").append(status2.ackedCount).append(",\"keyframeFailedCount\":").append(status2.nackedCount).append(",\"pingCount\":").append(status2.requestCount);
        builder.append(",\"pongCount\":").append(status2.lostCount).append(",\"recoveryStateCount\":").append(status2.recoveryCount).append(",\"sourceUnreachableCount\":").append(status2.sourceUnreachableCount).append(",\"recoveredCount\":").append(status2.recoveredCount).append(",\"eventCount\":").append(status2.totalCount);
        builder.append(",\"updatedAtMs\":").append(status2.updatedAtMs).append(",\"sourceState\":\"");
        CastHelpers.appendSanitized(status2.rtcpTag, "\",\"sourceReason\":\"", builder);
        CastHelpers.appendSanitized(status2.rtcpDetail, "\",\"sourceGeneration\":", builder);
        // The rtcp fields are reported under the source and clock-sync keys. For example,
        // rtcpTransferredBytes becomes sourceGeneration and rtcpReady becomes clockSyncAvailable.
        builder.append(status2.rtcpTransferredBytes).append(",\"sourceLastFreshCaptureAgeMs\":").append(status2.rtcpOutstandingRequests).append(",\"sourceCaptureRestartCount\":").append(status2.rtcpOutstandingDepth).append(",\"clockSyncAvailable\":").append(status2.rtcpReady).append(",\"clockSyncOffsetMs\":").append(status2.rtcpLag);
        builder.append(",\"clockSyncRttMs\":").append(status2.rtcpRtt).append(",\"clockSyncUpdatedAtMs\":").append(status2.rtcpJitter).append(",\"clockSyncConfidence\":\"");
        CastHelpers.appendSanitized(status2.rtcpManual, "\",\"queuedTaskCount\":", builder);
        builder.append(status2.pendingTasks).append(",\"queueCapacity\":").append(status2.queueCapacity).append(",\"droppedTaskCount\":").append(status2.droppedTasks).append(",\"rejectedTaskCount\":");
        // rejectedTasks is the last value written, and appendAndClose adds the closing brace to
        // finish the object.
        return AirPlayStatusCodes.appendAndClose(builder, status2.rejectedTasks, "}");
    }
    /**
     * Serialises media clock evidence, using PlaybackOptions2.DEFAULT when given null.
     * diagnosticsJson embeds it under "mediaClock". Field names again differ from keys, for
     * example autoPlay is reported as enabled and minBufferMs as sampleCount.
     */
    public static String mediaClockJson(PlaybackOptions2 clock) {
        PlaybackOptions2 evidence = clock == null ? PlaybackOptions2.DEFAULT : clock;
        StringBuilder builder = new StringBuilder("{\"enabled\":");
        // Only clockSource (from mode) is a quoted string. Every other value is a bare number or
        // boolean appended directly.
        builder.append(evidence.autoPlay).append(",\"sampleCount\":").append(evidence.minBufferMs).append(",\"snapshotElapsedRealtimeMs\":").append(evidence.maxBufferMs).append(",\"mediaClockPositionUs\":").append(evidence.timeoutMs).append(",\"clockSource\":\"");
        CastHelpers.appendSanitized(evidence.mode, "\",\"audioRendererPresent\":", builder);
        builder.append(evidence.loop).append(",\"audioRendererReady\":").append(evidence.mute).append(",\"audioRendererEnded\":").append(evidence.fullscreen).append(",\"audioClockPositionUs\":").append(evidence.startDelayMs).append(",\"audioClockLastAdvancedElapsedRealtimeMs\":").append(evidence.endDelayMs).append(",\"audioClockStalledForMs\":").append(evidence.seekDelayMs).append(",\"playbackSpeed\":").append(evidence.rate).append(",\"clockObservationDurationMs\":").append(evidence.rewindMs).append(",\"clockAdvanceRatioMilli\":").append(evidence.forwardMs).append(",\"clockLagMs\":").append(evidence.skipMs).append(",\"clockMaxLagMs\":").append(evidence.holdMs).append(",\"audioUnderrunCount\":").append(evidence.pauseMs).append(",\"audioUnderrunMaxElapsedSinceLastFeedMs\":");
        return AirPlayStatusCodes.appendAndClose(builder, evidence.resumeMs, "}");
    }
    /**
     * Serialises the native bridge statistics, using CapabilityConfig.DEFAULT when given null.
     * Values are written in a fixed key order, where each field fills the key named just before
     * it. String fields go through CastHelpers.appendSanitized, except the final lastEvent, which
     * uses escapeJson.
     */
    public static String nativeStatsJson(CapabilityConfig stats) {
        CapabilityConfig bridge = stats == null ? CapabilityConfig.DEFAULT : stats;
        StringBuilder builder = new StringBuilder("{\"modulePackaged\":");
        // packetDiagnosticsEnabled is always written as false, whatever the input holds.
        builder.append(bridge.audioOnly).append(",\"runtimeHealthy\":").append(bridge.videoOnly).append(",\"packetDiagnosticsEnabled\":false,\"eligibilityReason\":\"");
        CastHelpers.appendSanitized(bridge.host, "\",\"transportMode\":\"", builder);
        CastHelpers.appendSanitized(bridge.path, "\",\"fallbackCount\":", builder);
        builder.append(bridge.timeoutMs).append(",\"fallbackReason\":\"");
        CastHelpers.appendSanitized(bridge.userAgent, "\",\"videoAccessUnitCount\":", builder);
        builder.append(bridge.maxBytes).append(",\"audioAccessUnitCount\":").append(bridge.minBytes).append(",\"systemAudioEnabled\":").append(bridge.secure);
        builder.append(",\"audioPipelineCreated\":").append(bridge.retryOnError).append(",\"audioTrackCreated\":").append(bridge.preload).append(",\"audioQueuedAccessUnitCount\":").append(bridge.bufferMs).append(",\"audioCodecInputCount\":").append(bridge.rebufferMs).append(",\"audioDecoderOutputCount\":").append(bridge.backBufferMs).append(",\"audioDecoderBackend\":\"");
        CastHelpers.appendSanitized(bridge.scheme, "\",\"audioDecoderFallbackReason\":\"", builder);
        CastHelpers.appendSanitized(bridge.token, "\",\"audioSoftwareOpusFallbackCount\":", builder);
        builder.append(bridge.startMs).append(",\"audioSoftwareOpusDecodeCount\":").append(bridge.endMs).append(",\"audioSoftwareOpusDecodeAverageUs\":").append(bridge.seekMs).append(",\"audioSoftwareOpusDecodeMaxUs\":").append(bridge.liveOffsetMs).append(",\"audioTrackWriteCount\":").append(bridge.pollMs).append(",\"audioTrackWrittenBytes\":").append(bridge.connectMs).append(",\"audioTrackPlaybackHeadFrames\":").append(bridge.readMs).append(",\"audioPcmQueueDepth\":").append(bridge.writeMs).append(",\"audioPcmQueueBytes\":").append(bridge.retryCount).append(",\"audioPcmDroppedCount\":").append(bridge.cacheSizeBytes);
        builder.append(",\"audioPcmQueueDroppedCount\":").append(bridge.priority).append(",\"audioPcmSyncDroppedCount\":").append(bridge.hitCount).append(",\"audioPcmPoolAvailableBlocks\":").append(bridge.missCount).append(",\"audioPcmPoolExhaustionCount\":").append(bridge.ackCount).append(",\"audioTrackBufferDurationMs\":").append(bridge.nackCount).append(",\"audioTrackRequestedProfile\":\"");
        CastHelpers.appendSanitized(bridge.displayName, "\",\"audioTrackEffectiveProfile\":\"", builder);
        CastHelpers.appendSanitized(bridge.description, "\",\"audioTrackProfileFallbackReason\":\"", builder);
        CastHelpers.appendSanitized(bridge.category, "\",\"audioTrackTargetBufferMs\":", builder);
        builder.append(bridge.hopLimit).append(",\"audioTrackPlaybackHeadStallCount\":").append(bridge.ttlSeconds).append(",\"audioTrackUnderrunCount\":").append(bridge.maxSegments).append(",\"audioOpusPlcFrameCount\":").append(bridge.segmentMs).append(",\"audioAacConcealmentFrameCount\":").append(bridge.prefetchCount).append(",\"audioOnlyDiscontinuityCount\":").append(bridge.prefetchMs).append(",\"audioVideoDiscontinuityResetCount\":").append(bridge.maxSessions).append(",\"audioVideoCadenceRecoveryGuardCount\":").append(bridge.idleTimeoutMs);
        // audioPcmSchedulerDiagnosticsVersion is fixed at 1. audioPcmReanchor, audioOutputHold and
        // audioContinuity are appended with no quotes, so the text form of encoding, mimeSubtype
        // and boundary becomes the JSON value as is.
        builder.append(",\"audioVideoAlignmentRequestedCount\":").append(bridge.closeTimeoutMs).append(",\"audioVideoAlignmentCompletedCount\":").append(bridge.openCount).append(",\"audioVideoAlignmentPendingGeneration\":").append(bridge.closeCount).append(",\"audioStalePcmGenerationDropCount\":").append(bridge.resetCount).append(",\"audioLatePcmReanchorCount\":").append(bridge.retainMs).append(",\"audioPcmDropReanchorCount\":").append(bridge.pruneMs).append(",\"audioPcmSchedulerDiagnosticsVersion\":1,\"audioPcmReanchor\":").append(bridge.encoding).append(",\"audioOutputHold\":").append(bridge.mimeSubtype).append(",\"audioContinuity\":").append(bridge.boundary);
        builder.append(",\"audioPcmSchedulerDropEventCount\":").append(bridge.chunkSize).append(",\"audioPcmSchedulerLastLatenessUs\":").append(bridge.chunkCount).append(",\"audioPcmSchedulerMaxLatenessUs\":").append(bridge.padBytes);
        builder.append(",\"audioPcmSchedulerLastDeviceQueuedDurationUs\":").append(bridge.alignBytes).append(",\"audioPcmSchedulerLastQueueDepth\":").append(bridge.offsetMs).append(",\"audioPcmSchedulerLastSourceAheadUs\":").append(bridge.spanCount).append(",\"audioHardCatchupCount\":").append(bridge.windowCount).append(",\"audioSyncState\":\"");
        CastHelpers.appendSanitized(bridge.profile, "\",\"audioTimeStretchRequestedRateMilli\":", builder);
        builder.append(bridge.level).append(",\"audioSyncLagMs\":").append(bridge.rateLimit).append(",\"audioSyncSuspectSamples\":").append(bridge.burstMs).append(",\"audioSyncCooldownRemainingMs\":").append(bridge.lingerMs).append(",\"audioDeviceQueuedDurationMs\":").append(bridge.staleAfterMs).append(",\"audioPlaybackRateAdjustmentCount\":").append(bridge.expiryMs).append(",\"audioPlaybackRateMilli\":").append(bridge.retryBudget);
        builder.append(",\"audioPlaybackTimestampUsedCount\":").append(bridge.retryWindowMs).append(",\"audioPlaybackTimestampRejectedCount\":").append(bridge.cooldownMs).append(",\"audioPlaybackTimestampSystemTimeRejectedCount\":").append(bridge.probeMs).append(",\"audioPlaybackTimestampPositionRejectedCount\":").append(bridge.probeCount).append(",\"audioPlaybackTimestampPositionOffsetMaxUs\":").append(bridge.sampleRateHz).append(",\"audioPlaybackTimestampPositionAheadMaxUs\":").append(bridge.jitterCapMs).append(",\"audioPlaybackTimestampPositionBehindMaxUs\":").append(bridge.slotCount).append(",\"audioPlaybackRawHeadAnomalyCount\":").append(bridge.slotMs).append(",\"audioHardCatchupLastLagUs\":").append(bridge.hintCount).append(",\"audioHardCatchupLastDeviceQueuedDurationUs\":").append(bridge.gapCount).append(",\"audioHardCatchupLastPlaybackHeadFrames\":").append(bridge.gapTotalMs).append(",\"audioHardCatchupLastSubmittedFrames\":").append(bridge.burstCount).append(",\"videoInputPtsUs\":").append(bridge.burstWindowMs);
        // splitAudioAlignmentOffsetMs is always 0, and it is written inline between two appended
        // fields.
        builder.append(",\"audioInputPtsUs\":").append(bridge.peakCount).append(",\"avInputOffsetMs\":").append(bridge.peakMs).append(",\"splitAudioAlignmentOffsetMs\":0,\"videoPresentedPtsUs\":").append(bridge.floorMs).append(",\"audioRenderedPtsUs\":").append(bridge.lagMs);
        builder.append(",\"avSyncOffsetMs\":").append(bridge.sampleCount).append(",\"avSyncOffsetValid\":").append(bridge.sticky).append(",\"visibleFreezeDurationMs\":").append(bridge.evictCount).append(",\"audioDroppedForSyncCount\":").append(bridge.loadCount).append(",\"audioDeferredForSyncCount\":").append(bridge.errorCount).append(",\"audioClockRebaseCount\":").append(bridge.skipCount).append(",\"avRebufferCount\":").append(bridge.sizeBytes).append(",\"avRebufferDurationMs\":").append(bridge.limit).append(",\"avState\":\"");
        CastHelpers.appendSanitized(bridge.label, "\",\"recoveryCount\":", builder);
        // roleRecovery takes optionsJson unquoted, so its string form is inserted directly as the
        // JSON value.
        builder.append(bridge.weight).append(",\"roleRecovery\":").append(bridge.optionsJson);
        builder.append(",\"firstRtpAtMs\":").append(bridge.depth).append(",\"firstDecodableVideoAccessUnitAtMs\":").append(bridge.width).append(",\"firstFrameAtMs\":").append(bridge.height).append(",\"codecGeneration\":").append(bridge.bitrate).append(",\"codecConfigReceivedAtMs\":").append(bridge.fps).append(",\"codecCreateStartedAtMs\":").append(bridge.sampleRate).append(",\"codecConfiguredAtMs\":").append(bridge.channels);
        builder.append(",\"codecStartedAtMs\":").append(bridge.frames).append(",\"codecFirstInputAtMs\":").append(bridge.offsetBytes).append(",\"codecFirstOutputAtMs\":").append(bridge.lengthBytes).append(",\"codecFirstRenderedAtMs\":").append(bridge.gapMs).append(",\"codecFirstFrameAudioGateOutcome\":\"");
        CastHelpers.appendSanitized(bridge.codec, "\",\"codecFirstFrameAudioGateAtMs\":", builder);
        builder.append(bridge.ttlMs).append(",\"bridgeQueueDepth\":").append(bridge.staleMs).append(",\"bridgeQueueOldestAgeMs\":").append(bridge.graceMs).append(",\"bridgeQueueBytes\":").append(bridge.windowMs).append(",\"bridgeDroppedVideoCount\":").append(bridge.epoch).append(",\"bridgeDroppedAudioCount\":").append(bridge.generation).append(",\"bridgeDroppedDiagnosticCount\":").append(bridge.version);
        builder.append(",\"bridgeRecoveryEpoch\":").append(bridge.revision).append(",\"bridgeWaitingForVideoIdr\":").append(bridge.strict).append(",\"upstreamVideoQueueDepth\":").append(bridge.hops).append(",\"upstreamVideoQueueOldestAgeMs\":").append(bridge.maxHops).append(",\"upstreamVideoDroppedMediaCount\":").append(bridge.maxRetries).append(",\"upstreamVideoDroppedDiagnosticCount\":").append(bridge.backoffMs);
        builder.append(",\"upstreamAudioQueueDepth\":").append(bridge.jitterMs).append(",\"upstreamAudioQueueOldestAgeMs\":").append(bridge.capacity).append(",\"upstreamAudioDroppedMediaCount\":").append(bridge.reserved).append(",\"upstreamAudioDroppedDiagnosticCount\":").append(bridge.quota);
        builder.append(",\"videoWorkerPriorityAttemptCount\":").append(bridge.budget).append(",\"videoWorkerPrioritySuccessCount\":").append(bridge.cost).append(",\"audioWorkerPriorityAttemptCount\":").append(bridge.spent).append(",\"audioWorkerPrioritySuccessCount\":").append(bridge.remaining);
        builder.append(",\"videoCodecQueueDepth\":").append(bridge.deadline).append(",\"videoCodecQueueOldestAgeMs\":").append(bridge.slack).append(",\"videoCodecQueueBytes\":").append(bridge.margin).append(",\"videoCodecDroppedInputCount\":").append(bridge.lag).append(",\"videoCodecWaitingForKeyFrame\":").append(bridge.lowLatency).append(",\"videoCodecInputTryAgainCount\":").append(bridge.jitterBudgetMs);
        builder.append(",\"videoCodecPendingInputAgeMs\":").append(bridge.minGapMs).append(",\"videoCodecCommittedInputCount\":").append(bridge.maxGapMs).append(",\"videoCodecCommittedIdrCount\":").append(bridge.stepMs).append(",\"videoCodecIdrCommitTimeoutCount\":").append(bridge.spanMs).append(",\"videoCodecRecreateCount\":").append(bridge.tickMs).append(",\"videoCodecControlledFlushCount\":").append(bridge.tockMs).append(",\"videoCodecLastControlledFlushReason\":\"");
        CastHelpers.appendSanitized(bridge.provider, "\",\"videoCodecExpiredPendingInputCount\":", builder);
        builder.append(bridge.ratio).append(",\"videoCodecLateOutputDropCount\":").append(bridge.numerator).append(",\"videoCodecOutputLagAllowanceUs\":").append(bridge.denominator).append(",\"videoCodecMaximumObservedOutputLagUs\":").append(bridge.bucketCount);
        builder.append(",\"videoPresentationEvidence\":\"");
        CastHelpers.appendSanitized(bridge.dialect, "\",\"videoCodecState\":\"", builder);
        CastHelpers.appendSanitized(bridge.locale, "\",\"videoCodecOwnerStage\":\"", builder);
        CastHelpers.appendSanitized(bridge.zone, "\",\"videoCodecGeneration\":", builder);
        builder.append(bridge.threadCount).append(",\"videoCodecInputSlotWaitMs\":").append(bridge.poolSize).append(",\"videoCodecInputSlotWaitMaxMs\":").append(bridge.queueLimit).append(",\"videoCodecLatestReceivedPtsUs\":").append(bridge.burstLimit).append(",\"videoCodecLatestAdmittedPtsUs\":").append(bridge.refillRate).append(",\"videoCodecLastInputReceivedAgeMs\":").append(bridge.rejectCount).append(",\"videoCodecLastInputAdmittedAgeMs\":").append(bridge.drainCount).append(",\"videoCodecLastInputCommittedAgeMs\":").append(bridge.maxItems);
        builder.append(",\"videoCodecProgressStallKind\":\"");
        CastHelpers.appendSanitized(bridge.tag, "\",\"videoCodecRecoveryEpoch\":", builder);
        builder.append(bridge.idleMs).append(",\"videoCodecRecoveryState\":\"");
        CastHelpers.appendSanitized(bridge.fallback, "\",\"videoCodecLastOutputAgeMs\":", builder);
        // videoPipeline takes metaJson unquoted, like roleRecovery. The object closes here with an
        // explicit brace and toString instead of appendAndClose.
        builder.append(bridge.dropCount).append(",\"videoCodecLastFramePresentedAgeMs\":").append(bridge.pendingCount).append(",\"videoCodecLastFlushDurationMs\":").append(bridge.flushMs).append(",\"videoCodecLastStopDurationMs\":").append(bridge.syncMs).append(",\"videoCodecLastReleaseDurationMs\":").append(bridge.retryDelayMs).append(",\"videoCodecTeardownTimeoutCount\":").append(bridge.minTokens).append(",\"videoCodecSurfaceGeneration\":").append(bridge.maxTokens).append(",\"audioCodecQueueDepth\":").append(bridge.refreshMs).append(",\"audioCodecQueueOldestAgeMs\":").append(bridge.expireMs).append(",\"audioCodecQueueBytes\":").append(bridge.handshakeMs).append(",\"audioCodecDroppedInputCount\":").append(bridge.requestTimeoutMs).append(",\"lifecycleQueuedTaskCount\":").append(bridge.maxInflight).append(",\"lifecycleQueueCapacity\":").append(bridge.minInflight).append(",\"lifecycleDroppedTaskCount\":").append(bridge.queueDepth).append(",\"lifecycleRejectedTaskCount\":").append(bridge.backlog).append(",\"videoPipeline\":").append(bridge.metaJson).append(",\"lastEvent\":\"").append(escapeJson(bridge.extra)).append("\"}");
        return builder.toString();
    }
    /**
     * Returns the path before the first '?', or the whole string when there is none, and an empty
     * string for null. For example, "/debug/logs?tail=5" gives "/debug/logs".
     */
    public static String stripQuery(String raw) { String value = raw == null ? "" : raw; int idx = value.indexOf('?'); return idx >= 0 ? value.substring(0, idx) : value; }
    /**
     * Returns the raw value of the first pair whose name equals key, with no URL decoding. An
     * empty string comes back when there is no query, the key is absent, or the pair has no '='.
     * The method never returns null. Example: "/debug/logs?tail=50&contains=x" with key "tail"
     * gives "50". key must not be null.
     */
    public static String queryParam(String raw, String key) {
        if (raw == null) return "";
        // A '?' as the last character counts as having no query, so substring is never called with
        // an empty remainder.
        int idx = raw.indexOf('?'); if (idx < 0 || idx + 1 >= raw.length()) return "";
        String query = raw.substring(idx + 1);
        // Splitting on '&' yields empty parts for "a=1&&b=2". Those parts match no non-empty key
        // and are skipped. Duplicate names resolve to the first occurrence.
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String name = eq >= 0 ? part.substring(0, eq) : part;
            if (key.equals(name)) return eq >= 0 ? part.substring(eq + 1) : "";
        }
        return "";
    }

    /**
     * Builds the main diagnostics object from a session config, using SessionConfig2.DEFAULT when
     * given null. config.latencyStats and config.tuningProfile are read without null checks, so
     * any config passed in, DEFAULT included, must carry both. The media clock and keyframe status
     * are nested through mediaClockJson and statusJson, which handle their own nulls.
     */
    public static String diagnosticsJson(SessionConfig2 snapshot, LiveFeedbackSnapshot keyframeStatus) {
        SessionConfig2 config = snapshot == null ? SessionConfig2.DEFAULT : snapshot;
        LatencyStats latency = config.latencyStats;
        PlaybackOptions2 mediaClock = latency.audioClock;
        StringBuilder json = new StringBuilder("{\"enabled\":").append(config.enabled)
                .append(",\"packetDiagnosticsEnabled\":").append(config.cacheEnabled)
                .append(",\"transportMode\":\"");
        CastHelpers.appendSanitized(config.name, "\",\"firstPacketElapsedRealtimeMs\":", json);
        json.append(config.timeoutMs)
                .append(",\"lastPacketElapsedRealtimeMs\":").append(config.retryDelayMs)
                .append(",\"lastPacketAgeMs\":").append(config.maxWaitMs)
                .append(",\"packetReceivedCount\":").append(config.minWaitMs)
                .append(",\"packetReceivedDelta\":").append(config.pollMs)
                .append(",\"packetDequeuedCount\":").append(config.settleMs)
                .append(",\"packetDequeuedDelta\":").append(config.warmupMs)
                .append(",\"packetDroppedCount\":").append(config.cooldownMs)
                .append(",\"queueResetCount\":").append(config.idleMs)
                .append(",\"queueDepth\":").append(config.maxFrames)
                .append(",\"maxQueueDepth\":").append(config.maxPackets)
                .append(",\"sequenceGap\":").append(config.maxSamples)
                .append(",\"droppedBeforeEnqueueCount\":").append(config.maxRows)
                .append(",\"duplicatePacketCount\":").append(config.maxColumns)
                .append(",\"expectedPacketCount\":");
        // The tuning profile supplies the packet-loss and NACK counters. For example,
        // initialBitrate is written as expectedPacketCount and hitCount as nackRequestCount.
        TuningProfile recovery = config.tuningProfile;
        json.append(recovery.initialBitrate)
                .append(",\"receivedPacketCount\":").append(recovery.maxBitrate)
                .append(",\"missingPacketCount\":").append(recovery.minBitrate)
                .append(",\"latePacketCount\":").append(recovery.targetBitrate)
                .append(",\"sequenceGapEventCount\":").append(recovery.switchThreshold)
                .append(",\"maxGapSize\":").append(recovery.priority)
                .append(",\"lastGapExpectedSequence\":").append(recovery.lowWatermark)
                .append(",\"lastGapActualSequence\":").append(recovery.highWatermark)
                .append(",\"nackRequestCount\":").append(recovery.hitCount)
                .append(",\"nackPacketCount\":").append(recovery.missCount)
                .append(",\"nackRetryCount\":").append(recovery.evictCount)
                .append(",\"nackExpiredCount\":").append(recovery.loadCount)
                .append(",\"nackTooLargeCount\":").append(recovery.skipCount)
                .append(",\"nackRecoveredCount\":").append(recovery.errorCount)
                .append(",\"lastNackRecoveredPacketCount\":").append(recovery.depth)
                .append(",\"lastNackRecoveryMs\":").append(recovery.sizeBytes)
                .append(",\"lastNackPid\":").append(recovery.limit)
                .append(",\"feedbackRequestedCount\":").append(config.bufferBytes)
                .append(",\"feedbackSentCount\":").append(config.chunkBytes)
                .append(",\"feedbackThrottledCount\":").append(config.cacheBytes)
                .append(",\"feedbackFailedCount\":").append(config.pageBytes)
                .append(",\"pliSentCount\":").append(config.heapBytes)
                .append(",\"firSentCount\":").append(config.stackBytes)
                .append(",\"snapshotElapsedRealtimeMs\":").append(config.diskBytes)
                .append(",\"lastSnapshotAgeMs\":").append(config.netBytes)
                .append(",\"renderedFirstFrameCount\":").append(config.gpuBytes)
                .append(",\"lastRenderedFirstFrameElapsedRealtimeMs\":").append(config.tempBytes)
                .append(",\"lastRenderedFirstFrameAgeMs\":").append(config.spanMs)
                .append(",\"videoSizeChangedCount\":").append(config.holdMs)
                .append(",\"lastVideoSizeChangedElapsedRealtimeMs\":").append(config.sliceMs)
                .append(",\"lastVideoSizeChangedAgeMs\":").append(config.stepMs)
                .append(",\"firstPacketRecoveryCount\":").append(config.windowMs)
                .append(",\"lastVideoSizeSource\":\"");
        // hostName fills lastVideoSizeSource. pathPrefix fills lastPlayingPromotionSource through
        // escapeJson, so the following literal must reopen with the closing quote.
        CastHelpers.appendSanitized(config.hostName, "\",\"lastPlayingPromotionSource\":\"", json);
        json.append(escapeJson(config.pathPrefix))
                .append("\",\"firstRtpToVideoSizeMs\":").append(config.startOffsetMs)
                .append(",\"firstRtpToPlayingMs\":").append(config.endOffsetMs)
                .append(",\"firstRtpToRenderedFirstFrameMs\":").append(config.rangeMs)
                .append(",\"firstDecodableVideoAccessUnitCount\":").append(config.sizeLimit)
                .append(",\"lastFirstDecodableVideoAccessUnitElapsedRealtimeMs\":").append(config.countLimit)
                .append(",\"lastFirstDecodableVideoAccessUnitAgeMs\":").append(config.ttlMs)
                .append(",\"firstDecodableVideoTrackId\":").append(config.retryLimit)
                .append(",\"firstDecodableVideoRtpSequenceNumber\":").append(config.concurrency)
                .append(",\"firstDecodableVideoRtpTimestamp\":").append(config.budgetMs)
                .append(",\"firstDecodableVideoHasSps\":").append(config.strictMode)
                .append(",\"firstDecodableVideoHasPps\":").append(config.verbose)
                .append(",\"firstDecodableVideoNalUnitType\":").append(config.level)
                .append(",\"firstDecodableVideoAccessUnitType\":\"");
        // tag becomes firstDecodableVideoAccessUnitType, the last string in this group. The
        // closing quote comes from the suffix.
        CastHelpers.appendSanitized(config.tag, "\",\"firstRtpToFirstDecodableVideoAccessUnitMs\":", json);
        json.append(config.deadlineMs)
                .append(",\"captureToRenderAvailable\":").append(latency.captureToRenderAvailable)
                .append(",\"captureToRenderUnavailableReason\":\"");
        // The capture-to-render reason is the only string in the latency group. Everything that
        // follows up to lastRtcpSrTransportMode is numeric or boolean.
        CastHelpers.appendSanitized(latency.captureToRenderUnavailableReason, "\",\"captureToRenderP50Ms\":", json);
        json.append(latency.captureToRenderP50Ms)
                .append(",\"captureToRenderP95Ms\":").append(latency.captureToRenderP95Ms)
                .append(",\"captureToRenderMaxMs\":").append(latency.captureToRenderMaxMs)
                .append(",\"captureToRenderSampleCount\":").append(latency.captureToRenderSampleCount)
                .append(",\"captureToRenderLastMs\":").append(latency.captureToRenderLastMs)
                .append(",\"exoBufferedDurationMs\":").append(latency.exoBufferedDurationMs)
                .append(",\"rtpQueueMs\":").append(latency.rtpQueueMs)
                .append(",\"sampleQueueMs\":").append(latency.sampleQueueMs)
                .append(",\"accessUnitReadyCount\":").append(latency.accessUnitReadyCount)
                .append(",\"decoderInputCount\":").append(latency.decoderInputCount)
                .append(",\"renderedFrameEventCount\":").append(latency.renderedFrameEventCount)
                .append(",\"lastAccessUnitRtpTimestamp\":").append(latency.lastAccessUnitRtpTimestamp)
                .append(",\"lastDecoderInputRtpTimestamp\":").append(latency.lastDecoderInputRtpTimestamp)
                .append(",\"lastRenderedFrameRtpTimestamp\":").append(latency.lastRenderedFrameRtpTimestamp)
                .append(",\"lastAccessUnitAssembledElapsedRealtimeMs\":").append(latency.lastAccessUnitAssembledElapsedRealtimeMs)
                .append(",\"lastDecoderInputElapsedRealtimeMs\":").append(latency.lastDecoderInputElapsedRealtimeMs)
                .append(",\"lastRenderedFrameElapsedRealtimeMs\":").append(latency.lastRenderedFrameElapsedRealtimeMs)
                .append(",\"lastRenderedFrameAccessUnitAssembledElapsedRealtimeMs\":").append(latency.lastRenderedFrameAccessUnitAssembledElapsedRealtimeMs)
                .append(",\"lastRenderedFrameDecoderInputElapsedRealtimeMs\":").append(latency.lastRenderedFrameDecoderInputElapsedRealtimeMs)
                .append(",\"accessUnitToDecoderInputSampleCount\":").append(latency.accessUnitToDecoderInputSampleCount)
                .append(",\"accessUnitToDecoderInputP50Ms\":").append(latency.accessUnitToDecoderInputP50Ms)
                .append(",\"accessUnitToDecoderInputP95Ms\":").append(latency.accessUnitToDecoderInputP95Ms)
                .append(",\"accessUnitToDecoderInputMaxMs\":").append(latency.accessUnitToDecoderInputMaxMs)
                .append(",\"decoderInputToRenderSampleCount\":").append(latency.decoderInputToRenderSampleCount)
                .append(",\"decoderInputToRenderP50Ms\":").append(latency.decoderInputToRenderP50Ms)
                .append(",\"decoderInputToRenderP95Ms\":").append(latency.decoderInputToRenderP95Ms)
                .append(",\"decoderInputToRenderMaxMs\":").append(latency.decoderInputToRenderMaxMs)
                .append(",\"rtcpSrSampleCount\":").append(latency.rtcpSrSampleCount)
                .append(",\"rtcpSrAgeMs\":").append(latency.rtcpSrAgeMs)
                .append(",\"lastRtcpSrSsrc\":").append(latency.lastRtcpSrSsrc)
                .append(",\"lastRtcpSrRtpTimestamp\":").append(latency.lastRtcpSrRtpTimestamp)
                .append(",\"lastRtcpSrNtpTimeMs\":").append(latency.lastRtcpSrNtpTimeMs)
                .append(",\"lastRtcpSrRawNtpSeconds\":").append(latency.lastRtcpSrRawNtpSeconds)
                .append(",\"lastRtcpSrRawNtpFraction\":").append(latency.lastRtcpSrRawNtpFraction)
                .append(",\"lastRtcpSrReceivedElapsedRealtimeMs\":").append(latency.lastRtcpSrReceivedElapsedRealtimeMs)
                .append(",\"lastRtcpSrClockRate\":").append(latency.lastRtcpSrClockRate)
                .append(",\"lastRtcpSrTransportMode\":\"");
        // Transport mode is written quoted, and the RTCP packet and octet counts follow as
        // numbers.
        CastHelpers.appendSanitized(latency.lastRtcpSrTransportMode, "\",\"lastRtcpSrPacketCount\":", json);
        json.append(latency.lastRtcpSrPacketCount)
                .append(",\"lastRtcpSrOctetCount\":").append(latency.lastRtcpSrOctetCount)
                .append(",\"lastRenderedFrameSenderNtpTimeMs\":").append(latency.lastRenderedFrameSenderNtpTimeMs)
                .append(",\"mediaClock\":").append(mediaClockJson(mediaClock))
                .append(",\"recoveryState\":\"");
        // recovery.name, the same field dropPolicyState checks for its early return, is reported
        // here as recoveryState.
        CastHelpers.appendSanitized(recovery.name, "\",\"recoveryReason\":\"", json);
        CastHelpers.appendSanitized(recovery.label, "\",\"recoveryWaitingForIdr\":", json);
        // recovery.enabled is reported as recoveryWaitingForIdr. The buffer-size fields that
        // follow are the recovery counters under the keys shown.
        json.append(recovery.enabled)
                .append(",\"recoveryLastBacklogMs\":").append(recovery.minBufferUs)
                .append(",\"recoveryKeyFrameRequestCount\":").append(recovery.maxBufferUs)
                .append(",\"recoveryWaitForIdrStartCount\":").append(recovery.bufferForPlaybackUs)
                .append(",\"recoveryWaitForIdrTimeoutCount\":").append(recovery.bufferForRebufferUs)
                .append(",\"recoveryWaitingForIdrDurationMs\":").append(recovery.targetBufferUs)
                .append(",\"recoveryDroppedUntilIdrCount\":").append(recovery.liveOffsetUs)
                .append(",\"recoveryRecoveredCount\":").append(recovery.pollIntervalUs)
                .append(",\"recoveryIdrRecoveredCount\":").append(recovery.readTimeoutUs)
                .append(",\"transportFallbackCount\":").append(recovery.writeTimeoutUs)
                .append(",\"lastTransportFallbackReason\":\"");
        CastHelpers.appendSanitized(recovery.host, "\",\"lastTransportFallbackFromMode\":\"", json);
        CastHelpers.appendSanitized(recovery.path, "\",\"lastTransportFallbackToMode\":\"", json);
        CastHelpers.appendSanitized(recovery.scheme, "\",\"lastTransportFallbackElapsedRealtimeMs\":", json);
        // cacheSizeBytes fills lastTransportFallbackElapsedRealtimeMs. The track and position
        // fields after it fill the backlog sequence keys.
        json.append(recovery.cacheSizeBytes)
                .append(",\"recoverySessionRebuildCount\":").append(recovery.backBufferUs)
                .append(",\"recoveryLastRtpSequence\":").append(recovery.retryCount)
                .append(",\"recoveryLastRtpTimestamp\":").append(recovery.connectTimeoutUs)
                .append(",\"backlogExpectedSequenceNumber\":").append(recovery.videoTrack)
                .append(",\"backlogActualSequenceNumber\":").append(recovery.audioTrack)
                .append(",\"backlogLastDequeuedSequenceNumber\":").append(recovery.subtitleTrack)
                .append(",\"backlogLastQueuedSequenceNumber\":").append(recovery.textTrack)
                .append(",\"backlogRecentPacketInterArrivalMaxMs\":").append(recovery.startPositionMs)
                .append(",\"backlogExtractorReadStallMs\":").append(recovery.endPositionMs)
                .append(",\"sampleRtpTimestampMappingStatus\":\"");
        CastHelpers.appendSanitized(recovery.token, "\",\"decoderInputRtpTimestampMappingStatus\":\"", json);
        CastHelpers.appendSanitized(recovery.userAgent, "\",\"lastFeedbackTrackId\":", json);
        // The feedback group switches back to config fields. priority is reported as
        // lastFeedbackTrackId, and scheme, token, userAgent and referer are the strings that
        // follow.
        json.append(config.priority)
                .append(",\"lastFeedbackType\":\"");
        CastHelpers.appendSanitized(config.scheme, "\",\"lastFeedbackReason\":\"", json);
        CastHelpers.appendSanitized(config.token, "\",\"lastFeedbackTransportMode\":\"", json);
        CastHelpers.appendSanitized(config.userAgent, "\",\"lastFeedbackDetail\":\"", json);
        // The object ends with the nested live recovery feedback from statusJson, which accepts a
        // null status.
        json.append(escapeJson(config.referer))
                .append("\",\"liveRecoveryFeedback\":").append(statusJson(keyframeStatus)).append("}");
        return json.toString();
    }

    /**
     * Nullable: every route returns not-found when this is null. applyEnabled treats null as
     * disabled.
     */
    public final ReceiverSettings settings;
    /**
     * Holds the collaborators passed to the constructor. Readers cast its method field to the
     * PlaybackSession and its body field to the DebugFaultRouter.
     */
    public final SsdpMessage sources;
    /**
     * Shared log buffer that CastLog.ensureInstalled sets up. The /debug/logs routes and
     * /debug/clear read or clear it.
     */
    public final DelegatingLogSink logBuffer;
    public final CastLog clockSource;
    public final AsyncValueCache playerRefresher;
    public final AsyncValueCache nativeRefresher;
    public final AsyncValueCache liveRefresher;
    public final DiagnosticResponseCache stateCache;
    public final AsyncValueCache extensionRefresher;
    /**
     * Holds the latency statistics holder. The latency clear route replaces it with a fresh holder
     * built from SessionConfig2.DEFAULT.
     */
    public final AtomicReference<StatsHolder> stateRef;
    /**
     * Read without locking by resolveNativeStats, which is why it is volatile. A null value makes
     * native stats come from the player's adapterHealth.
     */
    public volatile PlaybackCallbacks primaryListener;
    public volatile PlaybackCallbacks secondaryListener;
    public volatile PlayerUiHost config;
    public volatile CastReceiverSupport playerHost;
    public volatile RuntimeSessionBridge session;
    /**
     * Not volatile. setFaultInjector writes it and handleFaultRequest reads it while holding this
     * handler's monitor, which makes the newest value visible across threads.
     */
    public DebugFaultRouter faultInjector;

    /**
     * Order matters here. stateRef and settings are set before anything reads them, and all five
     * caches exist before applyEnabled runs, because applyEnabled touches each of them. Each cache
     * gets its own ReceiverReport index, from 0 to 4.
     */
    public DebugHttpHandler(ReceiverSettings settings, PlaybackSession player, StatusProvider statusPlayer, ProjectionSession nativeBridge, DebugFaultRouter faultInjector) {
        new ControlService(14);
        this.stateRef = new AtomicReference<>(new StatsHolder(SessionConfig2.DEFAULT));
        this.settings = settings;
        this.sources = new SsdpMessage(player, statusPlayer, nativeBridge, faultInjector);
        // Installation must happen before CastLog.state is read. Otherwise logBuffer could capture
        // a value from before installation.
        CastLog.ensureInstalled();
        this.logBuffer = CastLog.state;
        this.clockSource = new CastLog(settings != null && settings.autoStart);
        playerRefresher = new AsyncValueCache("cast-diagnostics-player", PlaybackConfig.DEFAULT, new ReceiverReport(this, 0));
        nativeRefresher = new AsyncValueCache("cast-diagnostics-native", CapabilityConfig.DEFAULT, new ReceiverReport(this, 1));
        liveRefresher = new AsyncValueCache("cast-diagnostics-live-json", "{\"pending\":true}", new ReceiverReport(this, 2));
        stateCache = new DiagnosticResponseCache(0, new ReceiverReport(this, 3));
        extensionRefresher = new AsyncValueCache("cast-diagnostics-extension", Boolean.FALSE, new ReceiverReport(this, 4));
        // applyEnabled also requires settings.verbose, so passing settings.verbose makes the
        // starting enabled state equal to that setting, with revision 0.
        applyEnabled(0, settings != null && settings.verbose);
    }
    /**
     * Acquires and immediately releases this handler's monitor. It therefore returns only after
     * any synchronized method already running on the handler has finished.
     */
    public final void sync() {
        synchronized (this) {
        }
    }
    public final synchronized void release() {}
    /**
     * Invalidates only the extension cache. The player, native, live and state caches are left as
     * they are.
     */
    public final synchronized void flushTasks() {
        extensionRefresher.invalidate();
    }
    public final synchronized void setFaultInjector(DebugFaultRouter faultInjector) { this.faultInjector = faultInjector; }
    /**
     * Stores the listener in secondaryListener, then requests a live JSON refresh and rebuilds the
     * state snapshot. The native cache is not refreshed here.
     */
    public final synchronized void setPrimaryListener(PlaybackCallbacks listener) {
        secondaryListener = listener;
        liveRefresher.requestRefresh();
        // Each setter invalidates the snapshot cache and then requests a refresh, the same pair of
        // calls applyEnabled uses.
        stateCache.snapshotCache.invalidate();
        stateCache.snapshotCache.requestRefresh();
    }
    /**
     * Stores the listener in primaryListener, the field resolveNativeStats checks. It therefore
     * requests a native refresh as well as the live and state refreshes.
     */
    public final synchronized void setSecondaryListener(PlaybackCallbacks listener) {
        primaryListener = listener;
        nativeRefresher.requestRefresh();
        liveRefresher.requestRefresh();
        stateCache.snapshotCache.invalidate();
        stateCache.snapshotCache.requestRefresh();
    }
    public final synchronized void setConfig(PlayerUiHost backend) {
        config = backend;
        stateCache.snapshotCache.invalidate();
        stateCache.snapshotCache.requestRefresh();
    }
    public final synchronized void setSession(RuntimeSessionBridge diagnostics) {
        session = diagnostics;
        stateCache.snapshotCache.invalidate();
        stateCache.snapshotCache.requestRefresh();
    }
    /**
     * The effective state is enabled AND settings.verbose. For example, enabled true with verbose
     * false disables every cache. All caches are switched together, so no route serves data while
     * the others are off.
     */
    public final void applyEnabled(int revision, boolean enabled) {
        boolean effective = enabled && settings != null && settings.verbose;
        stateCache.enabled = effective;
        stateCache.snapshotCache.enabled = effective;
        stateCache.snapshotCache.invalidate();
        // A refresh is requested only when enabled, so a disabled handler does no background
        // snapshot work.
        if (effective) stateCache.snapshotCache.requestRefresh();
        extensionRefresher.enabled = effective;
        extensionRefresher.invalidate();
        // A revision different from the last one stored in expectedStatus is recorded, and it
        // triggers another invalidate-and-refresh so the snapshot matches the new revision.
        if (effective && stateCache.expectedStatus != revision) {
            stateCache.expectedStatus = revision;
            stateCache.snapshotCache.invalidate();
            stateCache.snapshotCache.requestRefresh();
        }
        // The player, native and live caches are only invalidated here. They are refreshed on
        // demand when a route or resolver calls requestRefresh.
        playerRefresher.enabled = effective;
        playerRefresher.invalidate();
        nativeRefresher.enabled = effective;
        nativeRefresher.invalidate();
        liveRefresher.enabled = effective;
        liveRefresher.invalidate();
    }

    /**
     * Returns the fully rendered HTTP response text for one debug request. Routes are matched by
     * exact path first, then by the /debug/fault/ and /debug/input prefixes. Anything unmatched
     * falls through to not-found. revision is passed to the state cache for the state and
     * diagnostics routes.
     */
    public final String handleDebugRequest(SsdpMessage request, int revision) {
        // With verbose off, every debug route answers 404, so the endpoints look absent rather
        // than forbidden.
        if (settings == null || !settings.verbose) return AppInfo.notFound().render();
        String token = settings.label;
        // A null or empty configured token turns the check off, and any request is accepted.
        if (token != null && !token.isEmpty()) {
            String supplied = queryParam((String) request.path, "token");
            if (supplied == null) supplied = "";
            // Constant-time comparison of the debug token.
            int mismatch = token.length() ^ supplied.length();
            // The loop runs over the longer of the two strings and pads the shorter one with zero,
            // so it never exits early on the first difference. Example: token "abc" and supplied
            // "ab" give a length XOR of 3^2=1, which is already non-zero, so the request is
            // rejected.
            int max = Math.max(token.length(), supplied.length());
            for (int i = 0; i < max; i++) {
                char expected = i < token.length() ? token.charAt(i) : 0;
                char actual = i < supplied.length() ? supplied.charAt(i) : 0;
                mismatch |= expected ^ actual;
            }
            // Any difference in length or in any character makes the request fail with 403 before
            // route dispatch.
            if (mismatch != 0) return new AppInfo(403, "Forbidden", "text/plain; charset=utf-8", "Forbidden").render();
        }
        // Routes are compared without the query, so the token and other parameters do not affect
        // matching.
        String route = stripQuery((String) request.path);
        if ("/debug/logs".equals(route)) {
            // tail defaults to settings.maxLines. A missing parameter parses "" and throws, as
            // does a value such as "abc", and either way the default is kept.
            int tail = settings.maxLines;
            try {
                tail = Integer.parseInt(queryParam((String) request.path, "tail"));
            } catch (Exception ignored) {
            }
            return AppInfo.ofText("text/plain; charset=utf-8", logBuffer.lookupName(tail,
                    queryParam((String) request.path, "contains"))).render();
        }
        if ("/debug/logs.json".equals(route)) {
            // Each numeric parameter is parsed on its own, so one bad value falls back to its
            // default without affecting the others. limit defaults to STATE_LOG_LIMIT, and both
            // sequence bounds default to 0.
            int pageSize = STATE_LOG_LIMIT;
            try {
                pageSize = Integer.parseInt(queryParam((String) request.path, "limit"));
            } catch (Exception ignored) {
            }
            long beforeSeq = 0L;
            try {
                beforeSeq = Long.parseLong(queryParam((String) request.path, "beforeSeq"));
            } catch (Exception ignored) {
            }
            long afterSeq = 0L;
            try {
                afterSeq = Long.parseLong(queryParam((String) request.path, "afterSeq"));
            } catch (Exception ignored) {
            }
            // contains is passed raw, without URL decoding, exactly as queryParam returns it.
            BacklogReport query = logBuffer.queryBatch(pageSize, beforeSeq, afterSeq, queryParam((String) request.path, "contains"));
            if (query == null) query = new BacklogReport(null, 0, STATE_LOG_LIMIT, "", 0, 0, false, false, 0, 0);
            // Report fields are renamed on output: width is total, height is limit, complete is
            // hasMoreBefore, truncated is hasMoreAfter, and firstTs and lastTs are the next paging
            // cursors.
            StringBuilder json = new StringBuilder("{\"total\":").append(query.width).append(",\"limit\":").append(query.height).append(",\"contains\":\"");
            CastHelpers.appendSanitized(query.label, "\",\"minSeq\":", json); json.append(query.startSeq).append(",\"maxSeq\":").append(query.endSeq);
            json.append(",\"hasMoreBefore\":").append(query.complete).append(",\"hasMoreAfter\":").append(query.truncated);
            json.append(",\"nextBeforeSeq\":").append(query.firstTs).append(",\"nextAfterSeq\":").append(query.lastTs).append(",\"entries\":[");
            List entries = query.samples;
            for (int i = 0; i < entries.size(); i++) {
                // A comma is written before every entry except the first, which keeps the array
                // valid JSON.
                if (i > 0) json.append(',');
                LogEntryInfo entry = (LogEntryInfo) entries.get(i);
                // A null entry is written as a zeroed placeholder with repeatCount 1, so its
                // coalesced flag comes out false.
                if (entry == null) entry = new LogEntryInfo(0, 0, 0, 0, "", "", "", "", 1, 0, 0, 0);
                StringBuilder row = new StringBuilder("{\"seq\":").append(entry.seq).append(",\"lastSeq\":").append(entry.lastSeq)
                        .append(",\"timeMs\":").append(entry.timeMs).append(",\"lastTimeMs\":").append(entry.lastTimeMs)
                        .append(",\"elapsedRealtimeMs\":").append(entry.elapsedRealtimeMs).append(",\"lastElapsedRealtimeMs\":").append(entry.lastElapsedRealtimeMs)
                        .append(",\"observedAtMs\":").append(entry.observedAtMs).append(",\"level\":\"");
                CastHelpers.appendSanitized(entry.level, "\",\"tag\":\"", row); CastHelpers.appendSanitized(entry.tag, "\",\"message\":\"", row);
                CastHelpers.appendSanitized(entry.message, "\",\"throwable\":\"", row); CastHelpers.appendSanitized(entry.throwable, "\",\"repeatCount\":", row);
                // coalesced is derived from the count rather than stored. For example, repeatCount
                // 3 gives true and repeatCount 1 gives false.
                row.append(entry.repeatCount).append(",\"coalesced\":").append(entry.repeatCount > 1).append("}");
                json.append(row);
            }
            return AppInfo.ofText("application/json; charset=utf-8", json.append("]}\n").toString()).render();
        }
        if ("/debug/state-cache".equals(route)) {
            DiagnosticResponseCache cache = stateCache;
            // The latest snapshot may be null before the first refresh completes. That case is
            // reported as ageMs -1.
            DiagnosticSnapshot latest = (DiagnosticSnapshot) ((VersionedValue) cache.snapshotCache.state.get()).value;
            String body = new StringBuilder("{\"enabled\":").append(cache.enabled).append(",\"ageMs\":")
                    .append(latest == null ? -1L : Math.max(0L, (System.nanoTime() - latest.snapshotTimeMs) / 1000000L))
                    .append(",\"refreshCompleted\":").append(cache.snapshotCache.versionCounter.get()).append(",\"refreshDropped\":")
                    .append(cache.snapshotCache.skippedRefreshes.get()).append(",\"responseRejected\":").append(cache.droppedCount.get()).append("}").toString();
            // Splice the extension counters into the cache stats object.
            StringBuilder json = new StringBuilder(body.substring(0, body.length() - 1));
            // extensionRejected is always 0. Only the extension cache's dropped-refresh counter is
            // live.
            json.append(",\"extensionRejected\":0,\"extensionRefreshDropped\":").append(extensionRefresher.skippedRefreshes.get());
            json.append(",\"completedExtensionObservationDropped\":0}");
            return AppInfo.ofText("application/json; charset=utf-8", json.toString()).render();
        }
        // Both route names share one handler. trace is on for "1" or for "true" in any letter
        // case, so trace=TRUE enables it and trace=yes does not.
        if ("/debug/state".equals(route) || "/debug/diagnostics".equals(route)) return stateCache.responseFor(revision, "1".equals(queryParam((String) request.path, "trace")) || "true".equalsIgnoreCase(queryParam((String) request.path, "trace")));
        // Only GET gets the fixed "available=false" text. Every other method gets 405.
        if ("/debug/threads".equals(route)) return "GET".equals(request.method) ? AppInfo.ofText("text/plain; charset=utf-8", "available=false\nreason=passive-thread-snapshot-unavailable\n").render() : new AppInfo(405, "Method Not Allowed", "text/plain; charset=utf-8", "Only GET is supported.\n").render();
        if ("/debug/live/latency".equals(route)) {
            if (!"GET".equals(request.method)) return new AppInfo(405, "Method Not Allowed", "application/json; charset=utf-8", errorJson("METHOD_NOT_ALLOWED", "Only GET is supported.")).render();
            // The refresh is requested, but the body is whatever the cache holds at that moment.
            // Until a refresh completes, that is the {"pending":true} placeholder.
            liveRefresher.requestRefresh();
            return AppInfo.ofText("application/json; charset=utf-8", (String) ((VersionedValue) liveRefresher.state.get()).value).render();
        }
        if ("/debug/live/latency/clear".equals(route)) {
            if (!"POST".equals(request.method)) return new AppInfo(405, "Method Not Allowed", "application/json; charset=utf-8", errorJson("METHOD_NOT_ALLOWED", "Only POST is supported.")).render();
            // Clearing replaces the stats holder, then republishes the player's last state and the
            // pending placeholder. After that, the next live read starts from fresh values.
            stateRef.set(new StatsHolder(SessionConfig2.DEFAULT));
            PlaybackSession player = (PlaybackSession) sources.method;
            playerRefresher.publish(player == null ? PlaybackConfig.DEFAULT : player.lastPlaybackState);
            liveRefresher.publish("{\"pending\":true}");
            // A refresh is requested right after the placeholder is published, so later reads can
            // replace the pending body.
            liveRefresher.requestRefresh();
            return AppInfo.ofText("application/json; charset=utf-8", "{\"handled\":true,\"cleared\":true}\n").render();
        }
        if ("/debug/dlna/publication".equals(route)) {
            // The router is taken from sources.body. A null snapshot is answered with an empty
            // object rather than an error.
            StatusSnapshot current = ((DebugFaultRouter) sources.body).statusSnapshot();
            return AppInfo.ofText("application/json; charset=utf-8", current == null ? "{}\n" : current.toJson() + "\n").render();
        }
        // Reconcile shares the fault path. handleFaultRequest checks the method, the injector and
        // the route again before forwarding.
        if ("/debug/dlna/reconcile".equals(route)) return handleFaultRequest(request, route).render();
        // Clears the shared log buffer for any HTTP method and answers with plain text.
        if ("/debug/clear".equals(route)) { logBuffer.clear(); return AppInfo.ofText("text/plain; charset=utf-8", "OK\n").render(); }
        if (route.startsWith("/debug/fault/")) return handleFaultRequest(request, route).render();
        if (route.startsWith("/debug/input")) {
            if (!"GET".equals(request.method) && !"POST".equals(request.method)) {
                return new AppInfo(405, "Method Not Allowed", "application/json; charset=utf-8", errorJson("METHOD_NOT_ALLOWED", "Only GET and POST are supported.")).render();
            }
            // Waits for any synchronized call already running on this handler to finish. The route
            // then always answers 409 UI_NOT_READY for GET and POST.
            synchronized (this) { }
            return new AppInfo(409, "Conflict", "application/json; charset=utf-8", errorJson("UI_NOT_READY", "Playback UI is not attached.")).render();
        }
        // Unmatched routes also wait on the monitor through sync before the 404 is returned.
        sync();
        return AppInfo.notFound().render();
    }

    /**
     * Returns an unrendered AppInfo, which the caller renders. Only POST is accepted. Any
     * exception from the injector is converted into a 500 JSON error, so a failing fault never
     * escapes the HTTP handler.
     */
    public final AppInfo handleFaultRequest(SsdpMessage request, String route) {
        if (!"POST".equals(request.method)) return new AppInfo(405, "Method Not Allowed", "application/json; charset=utf-8", errorJson("METHOD_NOT_ALLOWED", "Only POST is supported."));
        // The injector is read under the same lock setFaultInjector writes under, which guarantees
        // the newest reference is seen.
        DebugFaultRouter injector; synchronized (this) { injector = faultInjector; }
        // Returns 404 when no injector is attached or when the route is neither a fault route nor
        // the reconcile route.
        if (injector == null || !"POST".equals(request.method) || route == null || !(route.startsWith("/debug/fault/") || "/debug/dlna/reconcile".equals(route))) return AppInfo.notFound();
        try {
            // The full path, query included, is forwarded, so the injector can read its own
            // parameters.
            return injector.handleDebugRequest((String) request.method, route, (String) request.path);
        } catch (Exception error) {
            // The body names the exception's simple class and message. For example,
            // IllegalStateException with "busy" becomes "IllegalStateException: busy".
            return new AppInfo(500, "Internal Server Error", "application/json; charset=utf-8",
                    errorJson("DEBUG_FAULT_FAILED", error.getClass().getSimpleName() + ": " + error.getMessage()));
        }
    }

    /**
     * Returns an empty string when no session bridge is attached. Otherwise it builds one object:
     * the state sequence, receiver state, side-effect queue, the two dispatch queues, an optional
     * session block, the startup timeline and the playback shell. runtime.eventReporter.snapshot
     * and controller.currentOutcome are read without null checks.
     */
    public final String sessionSnapshotJson() {
        RuntimeSessionBridge diagnostics;
        // The session reference is copied under the lock and then used without holding it for the
        // rest of the method.
        synchronized (this) { diagnostics = session; }
        if (diagnostics == null) return "";
        ReceiverRuntime runtime = diagnostics.session;
        CastSessionController view = runtime.stateStore;
        PlaybackEvent receiverState = view.status;
        PlaybackFactTracker controller = runtime.receiverStateStore;
        ReceiverState sessionState = controller.state;
        SessionStats sideEffect = receiverState.stats;
        CastReceiver routeSwitcher = runtime.runtimeShell;
        // The publisher's cancelCount is reported as sessionControlRetiredTerminalRejectedCount.
        long retiredTerminalRejected = runtime.statusPublisher.cancelCount;
        SessionController control = runtime.statusPublisher;
        // Count the session-control tasks that are currently pending.
        int queued = (control.reconnectScheduled ? 1 : 0) + (control.heartbeatScheduled ? 1 : 0) + (control.retryScheduled ? 1 : 0)
                + (control.stateFuture != null ? 1 : 0) + (control.sendingState ? 1 : 0);
        // queueCapacity is fixed at 5, matching the five flags counted above. For example,
        // reconnect and heartbeat scheduled plus a non-null stateFuture give queuedTaskCount 3.
        String controlDispatch = AirPlayStatusCodes.appendAndClose(new StringBuilder("{\"queuedTaskCount\":").append(queued)
                .append(",\"queueCapacity\":5,\"droppedTaskCount\":").append(control.dropCount).append(",\"rejectedTaskCount\":")
                .append(control.rejectCount).append(",\"connectionState\":\"").append(control.status).append("\",\"lastConnectionFact\":\"")
                .append(control.substatus).append("\",\"lastFailureReason\":\"").append(control.reason).append("\",\"attemptCount\":"),
                control.connectAttempts, "}");
        String routeDispatch;
        // With no runtime shell there is no route dispatch queue, and an empty object is written
        // in its place.
        if (routeSwitcher == null) {
            routeDispatch = "{}";
        } else {
            DelayedTaskRunner dispatchQueue = routeSwitcher.delayedTasks;
            // The route queue holds at most one pending task, so queuedTaskCount is 0 or 1 against
            // a fixed capacity of 1.
            routeDispatch = AirPlayStatusCodes.appendAndClose(new StringBuilder("{\"queuedTaskCount\":")
                    .append(dispatchQueue.pendingTask == null ? 0 : 1).append(",\"queueCapacity\":1,\"droppedTaskCount\":").append(dispatchQueue.cancelCount)
                    .append(",\"rejectedTaskCount\":"), dispatchQueue.rejectCount, "}");
        }
        // The trace keeps no session id or generation; the session object beside it has them.
        FrameTiming trace = runtime.eventReporter.snapshot;
        StringBuilder timeline = new StringBuilder("{\"mediaUri\":\"");
        timeline.append(escapeJson(trace.mediaUri));
        timeline.append("\",\"mediaType\":\"");
        timeline.append(escapeJson(trace.mediaType));
        timeline.append("\",\"startedAtMs\":");
        timeline.append(trace.startedAtMs);
        timeline.append(",\"startedElapsedRealtimeMs\":");
        long startedElapsed = trace.startedElapsedRealtimeMs;
        timeline.append(startedElapsed);
        timeline.append(",\"lastEventAtMs\":");
        timeline.append(trace.lastEventAtMs);
        timeline.append(",\"eventCount\":");
        // eventCount is the array length, so it always equals the number of entries written below.
        QueueStatus[] events = trace.events;
        timeline.append(events.length);
        timeline.append(",\"events\":[");
        for (int i = 0; i < events.length; i++) {
            if (i > 0) timeline.append(',');
            QueueStatus event = events[i];
            // firstCount is the event's elapsed-realtime stamp. elapsedMs is measured from the
            // trace start and clamped. For example, start 1000 and event 1250 give 250, while an
            // event at 900 gives 0.
            long eventElapsed = event.firstCount;
            long elapsedMs = Math.max(0L, eventElapsed - startedElapsed);
            StringBuilder row = new StringBuilder("{\"stage\":\"");
            row.append(escapeJson(event.title));
            row.append("\",\"elapsedMs\":");
            row.append(elapsedMs);
            row.append(",\"atMs\":");
            row.append(event.timestampMs);
            // Writes the elapsedRealtimeMs value and opens the observedAtMs key, which secondCount
            // fills next.
            ReceiverConstants.appendLong(row, ",\"elapsedRealtimeMs\":", eventElapsed, ",\"observedAtMs\":");
            StringBuilder observed = row.append(event.secondCount).append(",\"observedElapsedRealtimeMs\":");
            // observationDelayMs is thirdCount minus firstCount, clamped at zero. For example, an
            // event at 1250 observed at 1300 gives 50. timeSource is always "consumer".
            long observedElapsed = event.thirdCount;
            timeline.append(observed.append(observedElapsed).append(",\"observationDelayMs\":").append(Math.max(0L, observedElapsed - eventElapsed))
                    .append(",\"timeSource\":\"").append("consumer").append("\",\"detail\":\"")
                    .append(escapeJson(event.detail)).append("\"}").toString());
        }
        // Closes the events array and the timeline object.
        String startupTimeline = timeline.append("]}").toString();
        String sessionJson;
        // The session block is built only once the generation is positive. Otherwise sessionJson
        // stays empty and the session key is left out later.
        if (sessionState.generation > 0L) {
            IdSequence status = receiverState.status;
            ReceiverState current = controller.state;
            PlaybackError uiMode = current.overlay;
            boolean legacyShowPlayer;
            // legacyShowPlayer is true only when the status carries media and its reason is one of
            // 2 through 7.
            if (status != null && status.source != null) {
                int playerState = status.reason;
                legacyShowPlayer = playerState == 2 || playerState == 4 || playerState == 3 || playerState == 5 || playerState == 6 || playerState == 7;
            } else {
                legacyShowPlayer = false;
            }
            boolean uiShowsPlayer = uiMode != null && uiMode.retryable;
            boolean shadowMismatch;
            // A mismatch is possible only when the two flags disagree, and then the phase decides.
            // If the UI shows the player, phases 2-13 and 15-17 are accepted. If it does not,
            // phases 1 and 13-15 are accepted. For example, legacy false, UI true and phase 14
            // gives shadowMismatch true, while phase 5 gives false.
            if (legacyShowPlayer != uiShowsPlayer) {
                int phase = current.phase;
                if (uiShowsPlayer) {
                    shadowMismatch = phase != 2 && phase != 3 && phase != 4 && phase != 5 && phase != 6 && phase != 7 && phase != 8 && phase != 9 && phase != 10
                            && phase != 11 && phase != 12 && phase != 16 && phase != 13 && phase != 17 && phase != 15;
                } else {
                    shadowMismatch = phase != 1 && phase != 14 && phase != 15 && phase != 13;
                }
            } else {
                shadowMismatch = false;
            }
            StringBuilder head = new StringBuilder("{\"sessionId\":\"").append(escapeJson(current.sessionId))
                    .append("\",\"generation\":").append(current.generation).append(",\"adapterGeneration\":").append(controller.adapterGeneration)
                    .append(",\"renderAttemptGeneration\":").append(controller.renderAttempt).append(",\"surfaceGeneration\":").append(controller.surfaceId)
                    .append(",\"confirmedRenderAttemptGeneration\":").append(controller.presentedRenderAttempt)
                    .append(",\"confirmedSurfaceGeneration\":").append(controller.presentedSurfaceId).append(",\"surfaceReady\":").append(controller.presentationConfirmed)
                    .append(",\"phase\":\"").append(escapeJson(RuntimeEnums.getPipelineStateName(current.phase))).append("\",\"uiMode\":\"")
                    .append(escapeJson(uiMode == null ? "" : RuntimeEnums.getSurfaceModeName(uiMode.code))).append("\",\"legacyShowPlayer\":").append(legacyShowPlayer)
                    .append(",\"shadowMismatch\":").append(shadowMismatch).append(",\"loadingVisible\":").append(current.loadingShown)
                    .append(",\"loadingReason\":\"").append(escapeJson(current.statusTag)).append("\",\"hasPresentedFrame\":")
                    .append(current.presented).append(",\"retainingPreviousVideoFrame\":").append(current.retainVideo)
                    .append(",\"retainingPreviousImageFrame\":").append(current.retainPicture).append(",\"terminalReason\":\"")
                    .append(escapeJson(current.title)).append("\",\"blockingReason\":\"").append(escapeJson(current.message))
                    .append("\",\"stopRetention\":\"");
            // A missing stop decision is written as an empty policy name, 0 grace and false for
            // keeping player content.
            StopDecision stop = controller.stopDecision;
            StringBuilder withStop = head.append(escapeJson(stop == null ? "" : RuntimeEnums.getReleasePolicyName(stop.code)))
                    .append("\",\"stopGraceMs\":").append(stop == null ? 0L : stop.delayMs).append(",\"stopKeepPlayerContent\":")
                    .append(stop != null && stop.keepSender).append(",\"mediaOperationFound\":");
            OperationResult operation = controller.currentOutcome;
            // operation.retryable is reported as mediaOperationFound. timestamp fills
            // mediaOperationReceiverGeneration below.
            StringBuilder withFound = withStop.append(operation.retryable).append(",\"mediaOperationId\":\"");
            // A missing operation key is written as an empty id and sender generation 0.
            OperationKey key = operation.key;
            StringBuilder withOperation = withFound.append(escapeJson(key == null ? "" : key.operationId))
                    .append("\",\"mediaOperationSenderGeneration\":").append(key == null ? 0L : key.senderGeneration)
                    .append(",\"mediaOperationReceiverGeneration\":").append(operation.timestamp).append(",\"mediaOperationKind\":\"")
                    .append(escapeJson(operation.message)).append("\",\"mediaOperationStatus\":\"");
            // The status name and terminal flag both come from ReceiverConstants, using the same
            // numeric code.
            int operationStatus = operation.code;
            sessionJson = withOperation.append(ReceiverConstants.statusName(operationStatus))
                    .append("\",\"mediaOperationTerminal\":").append(ReceiverConstants.isTerminal(operationStatus))
                    .append(",\"mediaOperationReasonCode\":\"").append(escapeJson(operation.reasonCode)).append("\",\"imageViewMode\":\"")
                    .append(escapeJson(current.imageDescription)).append("\",\"imageWidth\":").append(current.viewportWidth).append(",\"imageHeight\":")
                    .append(current.viewportHeight).append(",\"imageFitMode\":\"").append(escapeJson(current.fitMode)).append("\",\"imageMenuOpen\":")
                    .append(current.preserveAspect).append(",\"imageCanvasLayout\":\"").append(escapeJson(current.windowId))
                    .append("\",\"imageWindowCount\":").append(current.itemCount).append(",\"imageItemCount\":").append(current.readyCount)
                    .append(",\"imagePageCount\":").append(current.failedCount).append(",\"imageCurrentPageIndex\":").append(current.averageLoadMillis)
                    .append(",\"imageEffectiveWindowCountReason\":\"").append(escapeJson(current.windowStatus))
                    .append("\",\"imageFocusedWindowId\":\"").append(escapeJson(current.firstKey))
                    .append("\",\"imageFullscreenWindowId\":\"").append(escapeJson(current.lastKey)).append("\"}").toString();
        } else {
            sessionJson = "";
        }
        // Starts the outer object that every later piece is appended into.
        StringBuilder state = new StringBuilder("{\"stateSequence\":").append(view.version).append(",\"lastEvent\":\"")
                .append(escapeJson(view.statusNote)).append("\",\"lastEventAtMs\":").append(view.updatedAt)
                .append(",\"receiverState\":");
        IdSequence receiverStatus = receiverState.status;
        // A null receiver status is replaced by IdSequence.create(), so the switch and the field
        // reads below always have an object.
        if (receiverStatus == null) receiverStatus = IdSequence.create();
        StringBuilder receiverJson = new StringBuilder("{\"serviceStatus\":\"");
        String serviceStatus;
        // States 1 to 6 map to fixed names. Any other value is written as the quoted string
        // "null".
        switch (receiverStatus.state) {
            case 1:
                serviceStatus = "STOPPED";
                break;
            case 2:
                serviceStatus = "PUBLISHING";
                break;
            case 3:
                serviceStatus = "IDLE";
                break;
            case 4:
                serviceStatus = "PLAYING";
                break;
            case 5:
                serviceStatus = "ERROR";
                break;
            case 6:
                serviceStatus = "RELEASED";
                break;
            default:
                serviceStatus = "null";
                break;
        }
        StringBuilder withStatus = receiverJson.append(escapeJson(serviceStatus)).append("\",\"playerState\":\"")
                .append(escapeJson(CastHelpers.playerStateName(receiverStatus.reason))).append("\",\"playerRoute\":\"")
                .append(escapeJson(CastHelpers.rendererTypeName(receiverStatus.detail)))
                .append("\",\"hasMedia\":").append(receiverStatus.source != null).append(",\"errorCode\":\"");
        // error is cast to FallbackDecision. A null error gives an empty errorCode.
        FallbackDecision error = (FallbackDecision) receiverStatus.error;
        StringBuilder withReceiver = state.append(withStatus.append(escapeJson(error == null ? "" : error.detail)).append("\"}")
                .toString()).append(",\"appForeground\":").append(receiverState.launchRequested).append(",\"playerUiReady\":").append(receiverState.autoLaunchAllowed)
                .append(",\"backgroundServiceActive\":").append(receiverState.overlayAllowed).append(",\"networkAvailable\":").append(receiverState.networkAvailable)
                .append(",\"userVisibleServiceStatus\":\"").append(escapeJson(String.valueOf(receiverState.admission.getState())))
                .append("\",\"serviceReadyForUser\":").append(PlaybackEvent.isHealthy(receiverState.health))
                .append(",\"serviceHealthSource\":\"runtime\",\"sideEffect\":");
        // Side-effect strings escape only backslashes and quotes here, not newlines. A null or
        // empty source is written as an empty string.
        StringBuilder effectJson = new StringBuilder("{\"queueSize\":").append(sideEffect.queueSize).append(",\"running\":").append(sideEffect.running)
                .append(",\"lastEffect\":\"");
        String lastEffect = sideEffect.lastSource;
        StringBuilder withEffect = effectJson.append(lastEffect != null && lastEffect.length() != 0
                ? lastEffect.replace("\\", "\\\\").replace("\"", "\\\"") : "").append("\",\"lastStartedAtMs\":").append(sideEffect.lastStartedAtMs)
                .append(",\"lastFinishedAtMs\":").append(sideEffect.lastFinishedAtMs).append(",\"lastFailedAtMs\":").append(sideEffect.lastRejectTimeMs)
                .append(",\"lastFailure\":\"");
        String lastFailure = sideEffect.lastReason;
        // replacedCount is reported as coalescedCount and maxQueue as capacity.
        StringBuilder withShellKey = withReceiver.append(withEffect.append(lastFailure != null && lastFailure.length() != 0
                ? lastFailure.replace("\\", "\\\\").replace("\"", "\\\"") : "").append("\",\"completedCount\":").append(sideEffect.completedCount)
                .append(",\"failedCount\":").append(sideEffect.failedCount).append(",\"rejectedCount\":").append(sideEffect.rejectedCount)
                .append(",\"coalescedCount\":").append(sideEffect.replacedCount).append(",\"capacity\":").append(sideEffect.maxQueue).append("}")
                .toString()).append(",\"sessionControlRetiredTerminalRejectedCount\":").append(retiredTerminalRejected)
                .append(",\"sessionControlDispatch\":").append(controlDispatch).append(",\"routeSwitchDispatch\":").append(routeDispatch)
                .append(",")
                .append(sessionJson.length() > 0 ? ReceiverConstants.concatThree("\"session\":", sessionJson, ",") : "")
                .append("\"startupTimeline\":").append(startupTimeline).append(",\"lastStaleEventDropReason\":\"")
                .append(escapeJson(controller.rejectReason)).append("\",\"playbackShell\":");
        SessionState shell = receiverState.shell;
        // A null shell is replaced by SessionState.EMPTY, so the shell block is always present.
        if (shell == null) shell = SessionState.EMPTY;
        StringBuilder shellJson = new StringBuilder("{\"sessionId\":\"").append(escapeJson(shell.deviceId))
                .append("\",\"generation\":").append(shell.positionMs).append(",\"mediaType\":\"")
                .append(escapeJson(String.valueOf(shell.playerState))).append("\",\"shellAttached\":").append(shell.connected)
                .append(",\"shellVisible\":").append(shell.shellVisible).append(",\"surfaceReady\":").append(shell.overlayShown)
                .append(",\"firstFrameRendered\":").append(shell.interactive).append(",\"surfaceWidth\":").append(shell.attempts)
                .append(",\"surfaceHeight\":").append(shell.failures).append(",\"shellReadyAtMs\":").append(shell.lastSeenMs)
                .append(",\"surfaceReadyAtMs\":").append(shell.startedMs).append(",\"firstFrameRenderedAtMs\":").append(shell.endedMs)
                .append(",\"lifecycleState\":\"");
        String lifecycle;
        // Slot values 1 to 7 map to lifecycle names. Any other value is written as the quoted
        // string "null".
        switch (shell.slots) {
            case 1:
                lifecycle = "NOT_CREATED";
                break;
            case 2:
                lifecycle = "HOME_FOREGROUND_WARM";
                break;
            case 3:
                lifecycle = "LAUNCH_REQUESTED";
                break;
            case 4:
                lifecycle = "READY_FOREGROUND";
                break;
            case 5:
                lifecycle = "WARM_IDLE";
                break;
            case 6:
                lifecycle = "FINISH_REQUESTED";
                break;
            case 7:
                lifecycle = "RELEASED";
                break;
            default:
                lifecycle = "null";
                break;
        }
        // Closes the shell object and then the outer object in one chain.
        String result = withShellKey.append(shellJson.append(escapeJson(lifecycle)).append("\",\"lifecycleDeadlineMs\":").append(shell.durationMs)
                .append(",\"lastEvent\":\"").append(escapeJson(shell.detail)).append("\"}").toString()).append("}").toString();
        return result == null || result.length() == 0 ? "" : result;
    }
    /**
     * Starts from the player's last playback state, or DEFAULT when no player is attached. It is
     * returned directly when async is not required or playerRoute is 2. Otherwise the cached value
     * is used only if its route matches. For example, route 1 with a cached route 1 uses the
     * cache, while a cached route 3 falls back.
     */
    public final PlaybackConfig resolveRenderState(boolean requireAsync) {
        PlaybackSession sourceReader = (PlaybackSession) sources.method;
        PlaybackConfig mode = sourceReader == null ? PlaybackConfig.DEFAULT : sourceReader.lastPlaybackState;
        if (!requireAsync || mode.playerRoute == 2) return mode;
        playerRefresher.requestRefresh();
        PlaybackConfig refreshed = (PlaybackConfig) ((VersionedValue) playerRefresher.state.get()).value;
        return refreshed != null && refreshed.playerRoute == mode.playerRoute ? refreshed : mode;
    }
    /**
     * Without a primary listener, the stats come from the given state's adapterHealth, or DEFAULT
     * when that state is null. With one, a refresh is requested, and the cached stats are used
     * once at least one refresh has completed. For example, a completion counter of 0 still falls
     * back to adapterHealth.
     */
    public final CapabilityConfig resolveNativeStats(PlaybackConfig mode) {
        if (primaryListener == null) return mode == null ? CapabilityConfig.DEFAULT : mode.adapterHealth;
        nativeRefresher.requestRefresh();
        CapabilityConfig stats = (CapabilityConfig) ((VersionedValue) nativeRefresher.state.get()).value;
        return nativeRefresher.versionCounter.get() > 0L ? (stats == null ? CapabilityConfig.DEFAULT : stats) : (mode == null ? CapabilityConfig.DEFAULT : mode.adapterHealth);
    }
    /**
     * Reports each cache's age together with its completed and dropped refresh counts.
     */
    public final String refreshAgesJson() {
        return "{\"playerAgeMs\":" + cacheAgeMs(((VersionedValue) playerRefresher.state.get()).timestampNanos)
                + ",\"playerRefreshCompletedCount\":" + playerRefresher.versionCounter.get()
                + ",\"playerRefreshDroppedCount\":" + playerRefresher.skippedRefreshes.get()
                + ",\"nativeAgeMs\":" + cacheAgeMs(((VersionedValue) nativeRefresher.state.get()).timestampNanos)
                + ",\"nativeRefreshCompletedCount\":" + nativeRefresher.versionCounter.get()
                + ",\"nativeRefreshDroppedCount\":" + nativeRefresher.skippedRefreshes.get() + "}";
    }
    /**
     * Returns -1 when the cache has never been stamped, meaning the timestamp is 0 or negative.
     * Otherwise it returns the age clamped at zero.
     */
    private static long cacheAgeMs(long timestampNanos) { return timestampNanos <= 0L ? -1L : Math.max(0L, System.nanoTime() / 1000000L - timestampNanos); }

}
