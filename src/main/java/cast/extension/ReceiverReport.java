/*
 * Supplies one of three receiver values on demand, picked by the kind set at construction: the
 * current playback state, the player's capability set, or a JSON diagnostics report. The report
 * reads the handler's render state, stats and listeners. It keeps the last enabled stats snapshot
 * in the handler's atomic state so an idle session can still report it. It then derives a trend,
 * frame rates, first-frame flags and a recovery reason before writing every counter into one
 * string. Any other kind yields Boolean.TRUE.
 */
package cast.extension;

import android.os.SystemClock;

import app.capability.CapabilityConfig;
import app.capability.LatencyStats;
import app.capability.PlaybackConfig;
import app.capability.PlaybackOptions2;
import app.capability.PlaybackSession;
import app.capability.QueuedItem;
import app.capability.SessionConfig2;
import app.capability.TuningProfile;
import app.capability.VideoFormat;
import app.cast.CastReceiver;
import app.cast.LiveFeedbackSnapshot;
import app.cast.PlaybackCallbacks;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance is bound to one handler and one kind and reads fresh state on every supply() call;
 * nothing is cached in the instance itself.
 */
public final class ReceiverReport implements ValueSupplier {
   /**
    * Selects the branch of supply(): 0, 1 and 2 are handled, and any other value returns
    * Boolean.TRUE.
    */
   public final int kind;
   /**
    * Handler whose sources, listeners and stateRef the branches read; the report branch also
    * writes stateRef.
    */
   public final DebugHttpHandler session;

   public ReceiverReport(DebugHttpHandler session, int kind) {
      this.session = session;
      this.kind = kind;
   }

   /**
    * Returns the playback state for kind 0, the host-resolved CapabilityConfig for kind 1 and the
    * JSON report for kind 2, so callers must cast the result according to kind.
    */
   @Override
   public Object supply() {
      switch(this.kind) {
      case 0: {
         // sources.method holds the active PlaybackSession or null; null means no session, so the
         // default config is returned instead of a stored state.
         PlaybackSession playbackSession = (PlaybackSession)this.session.sources.method;
         return playbackSession == null ? PlaybackConfig.DEFAULT : playbackSession.lastPlaybackState;
      }
      case 1: {
         PlaybackCallbacks listener = this.session.primaryListener;
         CapabilityConfig result;
         // With no primary listener there is no player host to ask, so the default capabilities go
         // out without calling resolveCapabilities.
         if (listener == null) {
            result = CapabilityConfig.DEFAULT;
         } else {
            CastReceiver host = listener.playerHost;
            AtomicReference adapterRef = host.playerSession.adapterRef;
            // Assumes adapterRef holds an entry; an entry whose adapter is null means no adapter
            // is attached and gives default capabilities.
            QueuedItem current = (QueuedItem)adapterRef.get();
            CapabilityConfig capabilities;
            if (current.adapter == null) {
               capabilities = CapabilityConfig.DEFAULT;
            } else {
               CapabilityConfig playbackInfo = current.adapter.getPlaybackInfo();
               CapabilityConfig resolvedInfo;
               // A null playbackInfo from the adapter is replaced by DEFAULT, so the entry built
               // below does not carry a null config.
               if (playbackInfo == null) {
                  resolvedInfo = CapabilityConfig.DEFAULT;
               } else {
                  resolvedInfo = playbackInfo;
               }

               // The replacement keeps the adapter and mediaGeneration and changes only the
               // config, so readers of adapterRef see fresh capabilities for the same media.
               QueuedItem updated = new QueuedItem(current.adapter, current.mediaGeneration, resolvedInfo);

               // Publish the refreshed capabilities unless another thread replaced the entry meanwhile.
               while(true) {
                  boolean swapped = adapterRef.compareAndSet(current, updated);
                  boolean replaced = false;
                  if (swapped) {
                     capabilities = updated.config;
                     break;
                  }

                  // compareAndSet compares by identity; if it fails and the reference no longer
                  // holds current, another thread installed a newer entry, and this call reports
                  // DEFAULT rather than overwrite it. The loop repeats only when the swap failed
                  // yet get() still returns current, meaning the entry was changed and changed
                  // back in between.
                  if (adapterRef.get() != current) {
                     replaced = true;
                  }

                  if (replaced) {
                     capabilities = CapabilityConfig.DEFAULT;
                     break;
                  }
               }
            }

            // Whatever was chosen above, including DEFAULT after a lost race, passes through the
            // host's resolveCapabilities before being returned.
            result = host.resolveCapabilities(capabilities);
         }

         return result;
      }
      case 2: {
         DebugHttpHandler handler = this.session;
         AtomicReference stateRef = handler.stateRef;
         // previous is read first so the swap below replaces only the holder seen on entry; the
         // branch assumes stateRef holds a holder, since previous.stats is read when the session
         // is inactive.
         StatsHolder previous = (StatsHolder)stateRef.get();
         PlaybackConfig config = handler.resolveRenderState(true);
         // Native stats are resolved from this same config, so nativeRtsp in the report matches
         // the render state read here.
         CapabilityConfig nativeStats = handler.resolveNativeStats(config);
         SessionConfig2 timing = config.tracks;
         boolean lastSession;
         if (timing.enabled) {
            // An enabled session's stats become the remembered snapshot. The swap gives up if
            // another report already replaced previous, leaving that newer holder in place, and
            // lastSession stays false because live stats are shown.
            StatsHolder holder = new StatsHolder(timing);

            while(true) {
               boolean swapped = stateRef.compareAndSet(previous, holder);
               boolean replaced = false;
               if (swapped) {
                  break;
               }

               if (stateRef.get() != previous) {
                  replaced = true;
               }

               if (replaced) {
                  break;
               }
            }

            lastSession = false;
         } else {
            // Fall back to the last active session's stats when the current one is inactive.
            SessionConfig2 stored = previous.stats;
            // If the remembered snapshot is disabled too, timing stays the current disabled stats
            // and the report shows RTSP as inactive with lastSession false.
            if (stored.enabled) {
               lastSession = true;
               timing = stored;
            } else {
               lastSession = false;
            }
         }

         // From here on timing is either the live stats or the remembered ones, and every latency,
         // RTP and drop-policy field below is read from that one choice.
         LatencyStats latency = timing.latencyStats;
         PlaybackOptions2 mediaClock = latency.mediaClock;
         LiveFeedbackSnapshot feedback;
         // Clock-sync and recovery feedback come from the secondary listener's host; a missing
         // listener or missing runtime state both fall back to IDLE.
         if (handler.secondaryListener == null) {
            feedback = LiveFeedbackSnapshot.IDLE;
         } else {
            LiveFeedbackSnapshot runtimeState = handler.secondaryListener.playerHost.runtimeState;
            if (runtimeState == null) {
               runtimeState = LiveFeedbackSnapshot.IDLE;
            }

            feedback = runtimeState;
         }

         String liveMode;
         // Each of the three live-mode strings becomes empty when no session is set, so the report
         // writes an empty string for them.
         if (handler.sources.method == null) {
            liveMode = "";
         } else {
            liveMode = ((PlaybackSession)handler.sources.method).playbackInfo.liveMode;
         }

         String contentProfile;
         if (handler.sources.method == null) {
            contentProfile = "";
         } else {
            contentProfile = ((PlaybackSession)handler.sources.method).playbackInfo.bufferProfile;
         }

         String transportStrategy;
         if (handler.sources.method == null) {
            transportStrategy = "";
         } else {
            transportStrategy = ((PlaybackSession)handler.sources.method).playbackInfo.transportStrategy;
         }

         // Copied once into locals, so the trend, the fps figures and both the rtsp and dropPolicy
         // sections use the same values.
         int queueDepth = timing.maxFrames;
         boolean active = timing.enabled;
         long packetDroppedCount = timing.cooldownMs;
         long receivedDelta = timing.pollMs;
         long dequeuedDelta = timing.warmupMs;
         int sequenceGap = timing.maxSamples;
         long queueResetCount = timing.idleMs;
         String trend;
         // Trend order: inactive gives unavailable, and any queue reset or sequence gap gives
         // unstable. Otherwise a depth under 30 with fewer than 30 received-but-not-dequeued
         // packets is stable, or stable_with_late_or_duplicate_drops when drops were counted, and
         // anything larger is accumulating. Example: depth 12, receivedDelta 500 and dequeuedDelta
         // 480 leave 20 outstanding, so stable; with dequeuedDelta 460 it is 40, so accumulating.
         if (!active) {
            trend = "unavailable";
         } else if (queueResetCount <= 0L && sequenceGap <= 0) {
            if (queueDepth < 30 && receivedDelta - dequeuedDelta < 30L) {
               if (packetDroppedCount > 0L) {
                  trend = "stable_with_late_or_duplicate_drops";
               } else {
                  trend = "stable";
               }
            } else {
               trend = "accumulating";
            }
         } else {
            trend = "unstable";
         }

         // Kept for the wouldTriggerRecovery check near the end of the report.
         String dropPolicy = DebugHttpHandler.dropPolicyState(timing);
         // snapshotAgeMs is the window the deltas are divided by once converted to seconds, and a
         // zero or negative window yields 0.0 instead of a division. Example: 2000 ms with
         // receivedDelta 120 and dequeuedDelta 110 gives 2.0 s, so 60.0 receive fps and 55.0
         // dequeue fps.
         long snapshotAgeMs = timing.netBytes;
         double dequeueFps = 0.0;
         double snapshotAgeSeconds;
         if (snapshotAgeMs <= 0L) {
            snapshotAgeSeconds = 0.0;
         } else {
            snapshotAgeSeconds = (double)snapshotAgeMs / 1000.0;
         }

         double receiveFps;
         if (snapshotAgeSeconds <= 0.0) {
            receiveFps = 0.0;
         } else {
            receiveFps = (double)receivedDelta / snapshotAgeSeconds;
         }

         if (snapshotAgeSeconds > 0.0) {
            dequeueFps = (double)dequeuedDelta / snapshotAgeSeconds;
         }

         long videoSizeChangedCount = timing.holdMs;
         long renderedFirstFrameMs = timing.rangeMs;
         long renderedFirstFrameCount = timing.gpuBytes;
         boolean firstFrameObserved;
         // A first rendered frame counts as seen if any of the three first-frame counters or times
         // is positive, so a video size change alone is enough.
         if (renderedFirstFrameCount <= 0L && renderedFirstFrameMs <= 0L && videoSizeChangedCount <= 0L) {
            firstFrameObserved = false;
         } else {
            firstFrameObserved = true;
         }

         long firstRtpToDecodableMs = timing.deadlineMs;
         long firstDecodableCount = timing.sizeLimit;
         boolean firstDecodableObserved;
         // Same rule for the first decodable access unit: a positive count or a positive time
         // marks it observed.
         if (firstDecodableCount <= 0L && firstRtpToDecodableMs <= 0L) {
            firstDecodableObserved = false;
         } else {
            firstDecodableObserved = true;
         }

         long elapsedRealtime;
         // elapsedRealtime is a native Android call. If it throws, wall-clock time is used so the
         // report still builds, but receiverElapsedRealtimeMs then holds epoch milliseconds rather
         // than time since boot.
         try {
            elapsedRealtime = SystemClock.elapsedRealtime();
         } catch (UnsatisfiedLinkError | RuntimeException e) {
            elapsedRealtime = System.currentTimeMillis();
         }

         long currentTimeMillis = System.currentTimeMillis();
         // Fields are written in a fixed order into one string. Each helper call takes the key
         // text that follows its value, so moving a field means moving that suffix with it.
         // liveMode is written under both mode and livePlaybackMode.
         StringBuilder builder = new StringBuilder("{\"mode\":\"");
         CastHelpers.appendSanitized(liveMode, "\",\"metricsLevel\":\"basic\",\"playbackState\":\"", builder);
         builder.append(DebugHttpHandler.escapeJson(CastHelpers.playbackStateLabel(config.playbackState)));
         builder.append("\",\"playerRoute\":\"");
         builder.append(DebugHttpHandler.escapeJson(CastHelpers.rendererTypeName(config.playerRoute)));
         builder.append("\",\"rebufferCount\":");
         builder.append(config.rebufferCount);
         builder.append(",\"livePlaybackMode\":\"");
         builder.append(DebugHttpHandler.escapeJson(liveMode));
         builder.append("\",\"liveContentProfile\":\"");
         builder.append(DebugHttpHandler.escapeJson(contentProfile));
         builder.append("\",\"liveTransportStrategy\":\"");
         builder.append(DebugHttpHandler.escapeJson(transportStrategy));
         builder.append("\",\"videoWidth\":");
         VideoFormat videoSize = config.videoSize;
         builder.append(videoSize.width);
         builder.append(",\"videoHeight\":");
         builder.append(videoSize.height);
         builder.append(",\"lastSession\":");
         builder.append(lastSession);
         builder.append(",\"receiverElapsedRealtimeMs\":");
         builder.append(elapsedRealtime);
         ReceiverConstants.appendLong(builder, ",\"receiverWallTimeMs\":", currentTimeMillis, ",\"captureToRenderAvailable\":");
         // The same captureToRenderAvailable flag is written at top level and again inside the
         // latency object.
         boolean captureToRenderAvailable = latency.captureToRenderAvailable;
         builder.append(captureToRenderAvailable);
         builder.append(",\"reason\":\"");
         CastHelpers.appendSanitized(latency.reason, "\",\"clockSync\":{\"available\":", builder);
         builder.append(feedback.rtcpReady);
         builder.append(",\"offsetMs\":");
         builder.append(feedback.rtcpLag);
         builder.append(",\"rttMs\":");
         builder.append(feedback.rtcpRtt);
         builder.append(",\"updatedAtMs\":");
         builder.append(feedback.updatedAtMs);
         builder.append(",\"confidence\":\"");
         builder.append(DebugHttpHandler.escapeJson(feedback.rtcpManual));
         builder.append("\"},\"mediaClock\":");
         // mediaClock here, and later nativeRtsp, diagnosticsSnapshot and liveRecoveryFeedback,
         // are JSON fragments built by the handler and inserted as they are, without quotes.
         builder.append(DebugHttpHandler.mediaClockJson(mediaClock));
         builder.append(",\"latency\":{\"captureToRenderAvailable\":");
         builder.append(captureToRenderAvailable);
         builder.append(",\"captureToRenderP50Ms\":");
         builder.append(latency.captureToRenderP50Ms);
         builder.append(",\"captureToRenderP95Ms\":");
         builder.append(latency.captureToRenderP95Ms);
         builder.append(",\"captureToRenderMaxMs\":");
         builder.append(latency.captureToRenderMaxMs);
         builder.append(",\"captureToRenderSampleCount\":");
         builder.append(latency.captureToRenderSampleCount);
         builder.append(",\"captureToRenderLastMs\":");
         builder.append(latency.captureToRenderLastMs);
         builder.append(",\"exoBufferedDurationMs\":");
         builder.append(latency.exoBufferedDurationMs);
         builder.append(",\"rtpQueueMs\":");
         builder.append(latency.rtpQueueMs);
         builder.append(",\"sampleQueueMs\":");
         builder.append(latency.sampleQueueMs);
         builder.append(",\"firstRtpToVideoSizeMs\":");
         builder.append(timing.startOffsetMs);
         builder.append(",\"firstRtpToPlayingMs\":");
         builder.append(timing.endOffsetMs);
         ReceiverConstants.appendLong(builder, ",\"firstRtpToRenderedFirstFrameMs\":", renderedFirstFrameMs, ",\"firstRtpToFirstDecodableVideoAccessUnitMs\":");
         builder.append(firstRtpToDecodableMs);
         builder.append(",\"firstFrameObserved\":");
         builder.append(firstFrameObserved);
         builder.append(",\"firstDecodableAccessUnitObserved\":");
         builder.append(firstDecodableObserved);
         builder.append(",\"trend\":\"");
         builder.append(DebugHttpHandler.escapeJson(trend));
         // The rtsp object describes timing, which may be the remembered snapshot, so enabled can
         // be true while lastSession is also true.
         builder.append("\"},\"rtsp\":{\"enabled\":");
         builder.append(active);
         builder.append(",\"packetDiagnosticsEnabled\":");
         builder.append(timing.cacheEnabled);
         builder.append(",\"transportMode\":\"");
         CastHelpers.appendSanitized(timing.name, "\",\"packetReceivedCount\":", builder);
         builder.append(timing.minWaitMs);
         ReceiverConstants.appendLong(builder, ",\"packetReceivedDelta\":", receivedDelta, ",\"packetDequeuedCount\":");
         builder.append(timing.settleMs);
         ReceiverConstants.appendLong(builder, ",\"packetDequeuedDelta\":", dequeuedDelta, ",\"packetDroppedCount\":");
         builder.append(packetDroppedCount);
         builder.append(",\"droppedBeforeEnqueueCount\":");
         // Packet, gap and NACK counters are kept in locals because the dropPolicy section repeats
         // them with the same values.
         int droppedBeforeEnqueueCount = timing.maxRows;
         builder.append(droppedBeforeEnqueueCount);
         builder.append(",\"duplicatePacketCount\":");
         int duplicatePacketCount = timing.maxColumns;
         builder.append(duplicatePacketCount);
         builder.append(",\"expectedPacketCount\":");
         // rtpStats is the tuning profile of timing; its fields fill both sections, and the reason
         // logic below also reads its label.
         TuningProfile rtpStats = timing.tuningProfile;
         builder.append(rtpStats.initialBitrate);
         builder.append(",\"receivedPacketCount\":");
         long receivedPacketCount = rtpStats.maxBitrate;
         builder.append(receivedPacketCount);
         builder.append(",\"missingPacketCount\":");
         long missingPacketCount = rtpStats.minBitrate;
         builder.append(missingPacketCount);
         builder.append(",\"latePacketCount\":");
         long latePacketCount = rtpStats.targetBitrate;
         builder.append(latePacketCount);
         builder.append(",\"sequenceGapEventCount\":");
         long sequenceGapEventCount = rtpStats.switchThreshold;
         builder.append(sequenceGapEventCount);
         builder.append(",\"maxGapSize\":");
         int maxGapSize = rtpStats.priority;
         builder.append(maxGapSize);
         builder.append(",\"lastGapExpectedSequence\":");
         int lastGapExpectedSequence = rtpStats.lowWatermark;
         builder.append(lastGapExpectedSequence);
         builder.append(",\"lastGapActualSequence\":");
         int lastGapActualSequence = rtpStats.highWatermark;
         builder.append(lastGapActualSequence);
         builder.append(",\"nackRequestCount\":");
         long nackRequestCount = rtpStats.hitCount;
         builder.append(nackRequestCount);
         builder.append(",\"nackPacketCount\":");
         long nackPacketCount = rtpStats.missCount;
         builder.append(nackPacketCount);
         builder.append(",\"nackRetryCount\":");
         long nackRetryCount = rtpStats.evictCount;
         builder.append(nackRetryCount);
         builder.append(",\"nackExpiredCount\":");
         long nackExpiredCount = rtpStats.loadCount;
         builder.append(nackExpiredCount);
         builder.append(",\"nackTooLargeCount\":");
         long nackTooLargeCount = rtpStats.skipCount;
         builder.append(nackTooLargeCount);
         builder.append(",\"nackRecoveredCount\":");
         long nackRecoveredCount = rtpStats.errorCount;
         builder.append(nackRecoveredCount);
         builder.append(",\"lastNackRecoveredPacketCount\":");
         int lastNackRecoveredPacketCount = rtpStats.depth;
         builder.append(lastNackRecoveredPacketCount);
         builder.append(",\"lastNackRecoveryMs\":");
         long lastNackRecoveryMs = rtpStats.sizeBytes;
         builder.append(lastNackRecoveryMs);
         builder.append(",\"lastNackPid\":");
         int lastNackPid = rtpStats.limit;
         CastHelpers.appendFields(builder, lastNackPid, ",\"queueDepth\":", queueDepth, ",\"maxQueueDepth\":");
         CastHelpers.appendFields(builder, timing.maxPackets, ",\"sequenceGap\":", sequenceGap, ",\"queueResetCount\":");
         builder.append(queueResetCount);
         builder.append(",\"lastPacketAgeMs\":");
         builder.append(timing.maxWaitMs);
         ReceiverConstants.appendLong(builder, ",\"lastSnapshotAgeMs\":", snapshotAgeMs, ",\"firstPacketElapsedRealtimeMs\":");
         builder.append(timing.timeoutMs);
         builder.append(",\"lastRenderedFirstFrameElapsedRealtimeMs\":");
         builder.append(timing.tempBytes);
         builder.append(",\"lastFirstDecodableVideoAccessUnitElapsedRealtimeMs\":");
         builder.append(timing.countLimit);
         ReceiverConstants.appendLong(builder, ",\"renderedFirstFrameCount\":", renderedFirstFrameCount, ",\"videoSizeChangedCount\":");
         builder.append(videoSizeChangedCount);
         ReceiverConstants.appendLong(builder, ",\"firstDecodableVideoAccessUnitCount\":", firstDecodableCount, ",\"accessUnitReadyCount\":");
         builder.append(latency.accessUnitReadyCount);
         builder.append(",\"decoderInputCount\":");
         builder.append(latency.decoderInputCount);
         builder.append(",\"renderedFrameEventCount\":");
         builder.append(latency.renderedFrameEventCount);
         builder.append(",\"lastAccessUnitRtpTimestamp\":");
         builder.append(latency.lastAccessUnitRtpTimestamp);
         builder.append(",\"lastDecoderInputRtpTimestamp\":");
         builder.append(latency.lastDecoderInputRtpTimestamp);
         builder.append(",\"lastRenderedFrameRtpTimestamp\":");
         builder.append(latency.lastRenderedFrameRtpTimestamp);
         builder.append(",\"lastAccessUnitAssembledElapsedRealtimeMs\":");
         builder.append(latency.lastAccessUnitAssembledElapsedRealtimeMs);
         builder.append(",\"lastDecoderInputElapsedRealtimeMs\":");
         builder.append(latency.lastDecoderInputElapsedRealtimeMs);
         builder.append(",\"lastRenderedFrameElapsedRealtimeMs\":");
         builder.append(latency.lastRenderedFrameElapsedRealtimeMs);
         builder.append(",\"lastRenderedFrameAccessUnitAssembledElapsedRealtimeMs\":");
         builder.append(latency.lastRenderedFrameAccessUnitAssembledElapsedRealtimeMs);
         builder.append(",\"lastRenderedFrameDecoderInputElapsedRealtimeMs\":");
         builder.append(latency.lastRenderedFrameDecoderInputElapsedRealtimeMs);
         builder.append(",\"accessUnitToDecoderInputSampleCount\":");
         builder.append(latency.accessUnitToDecoderInputSampleCount);
         builder.append(",\"accessUnitToDecoderInputP50Ms\":");
         builder.append(latency.accessUnitToDecoderInputP50Ms);
         builder.append(",\"accessUnitToDecoderInputP95Ms\":");
         builder.append(latency.accessUnitToDecoderInputP95Ms);
         builder.append(",\"accessUnitToDecoderInputMaxMs\":");
         builder.append(latency.accessUnitToDecoderInputMaxMs);
         builder.append(",\"decoderInputToRenderSampleCount\":");
         builder.append(latency.decoderInputToRenderSampleCount);
         builder.append(",\"decoderInputToRenderP50Ms\":");
         builder.append(latency.decoderInputToRenderP50Ms);
         builder.append(",\"decoderInputToRenderP95Ms\":");
         builder.append(latency.decoderInputToRenderP95Ms);
         builder.append(",\"decoderInputToRenderMaxMs\":");
         builder.append(latency.decoderInputToRenderMaxMs);
         builder.append(",\"rtcpSrSampleCount\":");
         builder.append(latency.rtcpSrSampleCount);
         builder.append(",\"rtcpSrAgeMs\":");
         builder.append(latency.rtcpSrAgeMs);
         builder.append(",\"lastRtcpSrSsrc\":");
         builder.append(latency.lastRtcpSrSsrc);
         builder.append(",\"lastRtcpSrRtpTimestamp\":");
         builder.append(latency.lastRtcpSrRtpTimestamp);
         builder.append(",\"lastRtcpSrNtpTimeMs\":");
         builder.append(latency.lastRtcpSrNtpTimeMs);
         builder.append(",\"lastRtcpSrRawNtpSeconds\":");
         builder.append(latency.lastRtcpSrRawNtpSeconds);
         builder.append(",\"lastRtcpSrRawNtpFraction\":");
         builder.append(latency.lastRtcpSrRawNtpFraction);
         builder.append(",\"lastRtcpSrReceivedElapsedRealtimeMs\":");
         builder.append(latency.lastRtcpSrReceivedElapsedRealtimeMs);
         builder.append(",\"lastRtcpSrClockRate\":");
         builder.append(latency.lastRtcpSrClockRate);
         builder.append(",\"lastRtcpSrTransportMode\":\"");
         CastHelpers.appendSanitized(latency.lastRtcpSrTransportMode, "\",\"lastRenderedFrameSenderNtpTimeMs\":", builder);
         builder.append(latency.lastRenderedFrameSenderNtpTimeMs);
         // Closes the rtsp object; the remaining top-level entries follow.
         builder.append("},\"nativeRtsp\":");
         builder.append(DebugHttpHandler.nativeStatsJson(nativeStats));
         builder.append(",\"diagnosticsSnapshot\":");
         builder.append(handler.refreshAgesJson());
         builder.append(",\"fps\":{\"receive\":");
         // Rates are formatted by the handler's formatDecimal rather than the default double text.
         builder.append(DebugHttpHandler.formatDecimal(receiveFps));
         builder.append(",\"dequeue\":");
         builder.append(DebugHttpHandler.formatDecimal(dequeueFps));
         builder.append("},\"liveRecoveryFeedback\":");
         builder.append(DebugHttpHandler.statusJson(feedback));
         builder.append(",\"dropPolicy\":{\"state\":\"");
         builder.append(DebugHttpHandler.escapeJson(DebugHttpHandler.dropPolicyState(timing)));
         // observationOnly is written as false in every report.
         builder.append("\",\"observationOnly\":false,\"wouldTriggerRecovery\":");
         boolean wouldTriggerRecovery;
         // Eight policy states count as triggering recovery: the would_ forms and the acted forms
         // such as request_idr and rebuild_session. Any other state, including one not listed,
         // writes false.
         if ("would_drop_until_idr".equals(dropPolicy) || "would_request_idr".equals(dropPolicy) || "would_warn_backlog".equals(dropPolicy) || "warn_backlog".equals(dropPolicy) || "request_idr".equals(dropPolicy) || "request_idr_unavailable".equals(dropPolicy) || "drop_until_idr".equals(dropPolicy) || "rebuild_session".equals(dropPolicy)) {
            wouldTriggerRecovery = true;
         } else {
            wouldTriggerRecovery = false;
         }

         builder.append(wouldTriggerRecovery);
         builder.append(",\"reason\":\"");
         String reason;
         // Reasons are checked in a fixed priority: inactive diagnostics, a non-empty profile
         // label, queue reset, sequence gaps, requested RTCP feedback, queue growth, late or
         // duplicate packets, then none. The growth test is the opposite of the trend's stable
         // test with the same 30 thresholds. Example: maxFrames 10 with pollMs 400 and warmupMs
         // 360 differs by 40, so with no label, reset, gap or feedback the reason is queue growth.
         if (!timing.enabled) {
            reason = "RTSP diagnostics are not active";
         } else {
            TuningProfile profile = timing.tuningProfile;
            // A non-empty label on the tuning profile overrides every derived reason.
            if (profile != null && profile.label.length() > 0) {
               reason = profile.label;
            } else if (timing.idleMs > 0L) {
               reason = "receiver has already reported RTP queue reset";
            } else if (timing.maxSamples > 0) {
               reason = "receiver observed RTP sequence gaps";
            } else if (timing.bufferBytes > 0L) {
               reason = "receiver has requested RTCP feedback";
            } else {
               long received = timing.pollMs;
               long dequeued = timing.warmupMs;
               if (timing.maxFrames >= 30 || received - dequeued >= 30L) {
                  reason = "receiver packet queue is growing";
               } else if (timing.cooldownMs > 0L) {
                  reason = "receiver observed late or duplicate RTP packets without sequence gap or queue reset";
               } else {
                  reason = "no recovery condition observed";
               }
            }
         }

         builder.append(DebugHttpHandler.escapeJson(reason));
         builder.append("\",\"actualState\":\"");
         // actualState and actualReason come from the profile's name and label, so the label can
         // appear both here and as the reason above.
         CastHelpers.appendSanitized(rtpStats.name, "\",\"actualReason\":\"", builder);
         CastHelpers.appendSanitized(rtpStats.label, "\",\"waitingForIdr\":", builder);
         builder.append(rtpStats.enabled);
         builder.append(",\"lastBacklogMs\":");
         builder.append(rtpStats.minBufferUs);
         builder.append(",\"keyFrameRequestCount\":");
         builder.append(rtpStats.maxBufferUs);
         builder.append(",\"waitForIdrStartCount\":");
         builder.append(rtpStats.bufferForPlaybackUs);
         builder.append(",\"waitForIdrTimeoutCount\":");
         builder.append(rtpStats.bufferForRebufferUs);
         builder.append(",\"waitingForIdrDurationMs\":");
         builder.append(rtpStats.targetBufferUs);
         builder.append(",\"droppedUntilIdrCount\":");
         builder.append(rtpStats.liveOffsetUs);
         builder.append(",\"recoveredCount\":");
         builder.append(rtpStats.pollIntervalUs);
         builder.append(",\"idrRecoveredCount\":");
         builder.append(rtpStats.readTimeoutUs);
         builder.append(",\"transportFallbackCount\":");
         builder.append(rtpStats.writeTimeoutUs);
         builder.append(",\"lastTransportFallbackReason\":\"");
         CastHelpers.appendSanitized(rtpStats.host, "\",\"lastTransportFallbackFromMode\":\"", builder);
         CastHelpers.appendSanitized(rtpStats.path, "\",\"lastTransportFallbackToMode\":\"", builder);
         CastHelpers.appendSanitized(rtpStats.scheme, "\",\"lastTransportFallbackElapsedRealtimeMs\":", builder);
         builder.append(rtpStats.cacheSizeBytes);
         builder.append(",\"sessionRebuildCount\":");
         builder.append(rtpStats.backBufferUs);
         builder.append(",\"feedbackUnavailableCount\":");
         builder.append(rtpStats.startupBufferUs);
         builder.append(",\"unsupportedDropUntilIdrCount\":");
         builder.append(rtpStats.seekToleranceUs);
         builder.append(",\"lastRtpSequence\":");
         builder.append(rtpStats.retryCount);
         builder.append(",\"lastRtpTimestamp\":");
         builder.append(rtpStats.connectTimeoutUs);
         builder.append(",\"backlogExpectedSequenceNumber\":");
         builder.append(rtpStats.videoTrack);
         builder.append(",\"backlogActualSequenceNumber\":");
         builder.append(rtpStats.audioTrack);
         builder.append(",\"backlogLastDequeuedSequenceNumber\":");
         builder.append(rtpStats.subtitleTrack);
         builder.append(",\"backlogLastQueuedSequenceNumber\":");
         builder.append(rtpStats.textTrack);
         builder.append(",\"backlogRecentPacketInterArrivalMaxMs\":");
         builder.append(rtpStats.startPositionMs);
         builder.append(",\"backlogExtractorReadStallMs\":");
         builder.append(rtpStats.endPositionMs);
         builder.append(",\"sampleRtpTimestampMappingStatus\":\"");
         CastHelpers.appendSanitized(rtpStats.token, "\",\"decoderInputRtpTimestampMappingStatus\":\"", builder);
         builder.append(DebugHttpHandler.escapeJson(rtpStats.userAgent));
         // receiverOldFrameDropped reuses packetDroppedCount, the same value that picks the
         // trend's drop variant.
         builder.append("\",\"receiverOldFrameDropped\":");
         builder.append(packetDroppedCount);
         builder.append(",\"droppedBeforeEnqueueCount\":");
         builder.append(droppedBeforeEnqueueCount);
         builder.append(",\"duplicatePacketCount\":");
         builder.append(duplicatePacketCount);
         builder.append(",\"expectedPacketCount\":");
         builder.append(rtpStats.initialBitrate);
         ReceiverConstants.appendLong(builder, ",\"receivedPacketCount\":", receivedPacketCount, ",\"missingPacketCount\":");
         builder.append(missingPacketCount);
         ReceiverConstants.appendLong(builder, ",\"latePacketCount\":", latePacketCount, ",\"sequenceGapEventCount\":");
         builder.append(sequenceGapEventCount);
         builder.append(",\"maxGapSize\":");
         builder.append(maxGapSize);
         builder.append(",\"lastGapExpectedSequence\":");
         builder.append(lastGapExpectedSequence);
         builder.append(",\"lastGapActualSequence\":");
         builder.append(lastGapActualSequence);
         ReceiverConstants.appendLong(builder, ",\"nackRequestCount\":", nackRequestCount, ",\"nackPacketCount\":");
         builder.append(nackPacketCount);
         ReceiverConstants.appendLong(builder, ",\"nackRetryCount\":", nackRetryCount, ",\"nackExpiredCount\":");
         builder.append(nackExpiredCount);
         ReceiverConstants.appendLong(builder, ",\"nackTooLargeCount\":", nackTooLargeCount, ",\"nackRecoveredCount\":");
         builder.append(nackRecoveredCount);
         builder.append(",\"lastNackRecoveredPacketCount\":");
         builder.append(lastNackRecoveredPacketCount);
         ReceiverConstants.appendLong(builder, ",\"lastNackRecoveryMs\":", lastNackRecoveryMs, ",\"lastNackPid\":");
         // The final helper appends the last value and closing text: the two braces close
         // dropPolicy and the root object, and a newline ends the body. Its return value is what
         // supply() hands back.
         return AirPlayStatusCodes.appendAndBuild(builder.append(lastNackPid).append(",\"queueResetCount\":")
               .append(queueResetCount).append(",\"sequenceGap\":").append(sequenceGap).append(",\"pliSent\":").append(timing.heapBytes)
               .append(",\"firSent\":"), timing.stackBytes, "}}\n");
      }
      // Unhandled kinds return Boolean.TRUE rather than throwing.
      default:
         return Boolean.TRUE;
      }
   }
}
