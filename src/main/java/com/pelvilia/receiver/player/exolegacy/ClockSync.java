/*
 * Turns RTSP callbacks from an ExoPlayer-based player into statistics and recovery actions on the
 * owning LegacyExoPlayer. handleRtspCallback and handleRtcpFeedbackCallback route each callback by
 * name to a recorder. The recorder reads the event's fields by name and writes counters, rings and
 * recovery state into owner fields under owner.lock. Backlog checks then pick a response by
 * threshold: playback-speed catch-up, an external IDR request, a media-period catch-up task, or a
 * full session rebuild (stop, new media source, prepare, play). checkBacklog and
 * checkMediaClockLag run on the looper of owner.handler and repost themselves when called from
 * another thread, and timeouts and deferred checks are posted to that same handler. Methods reach
 * sibling instances through owner.statsHandler and owner.recoveryHandler, and the reset methods
 * clear the shared state at session, play and transport boundaries.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;

import app.cache.media.CodecFactory;
import app.capability.BufferPolicy;
import app.capability.MediaType;
import app.capability.SessionConfig2;
import app.cast.timer.CallbackTask;
import app.task.PlayerTaskRunnable;
import app.task2.DeferredAction;
import app.task2.DispatchTask;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;

/**
 * The EventSink overrides do little: onStopped, postCall and sendCall have empty bodies, and
 * logEvent only prefixes the message before logging it.
 */
public final class ClockSync implements EventSink {
  /**
   * The player whose fields the instance methods read and write. Most of those writes happen
   * inside synchronized (owner.lock).
   */
  public final LegacyExoPlayer owner;
  /** The same player as owner, under the name that the tasks and handlers outside this class use. */
  public final LegacyExoPlayer session;

  /**
   * Both fields hold the same reference, so owner and session can be used interchangeably.
   */
  public ClockSync(LegacyExoPlayer session) {
    this.owner = session;
    this.session = session;
  }

  /**
   * Answers the java.lang.Object methods for a dynamic proxy. toString gives the proxy's class
   * name, and hashCode gives its identity hash boxed as an Integer. Any other method name returns
   * null.
   */
  public static Object proxyObjectMethod(Object proxy, Method method, Object[] args) {
    String methodName = method.getName();
    if ("toString".equals(methodName)) {
      return proxy.getClass().getName();
    }
    if ("hashCode".equals(methodName)) {
      return System.identityHashCode(proxy);
    }
    if ("equals".equals(methodName)) {
      // Equality is reference identity with the first argument. A null or empty argument array
      // yields false rather than an exception.
      return Boolean.valueOf(args != null && args.length > 0 && proxy == args[0]);
    }
    return null;
  }

  /**
   * Summarises the first min(keepCount, values.length) entries as count, median, 95th percentile
   * and maximum, with the caller's count passed through as the last field. For example, values
   * {30, 10, 20} with keepCount 5 gives actualCount 3, the sorted copy {10, 20, 30}, and a maximum
   * of 30. A keepCount of zero or less, or an empty array, returns TimeBudget.ZERO.
   */
  public static TimeBudget buildPercentileSummary(long count, long[] values, int keepCount) {
    int actualCount = Math.min(keepCount, values.length);
    if (actualCount <= 0) {
      return TimeBudget.ZERO;
    }
    // The entries go into a fresh array so that the sort below leaves the order of the caller's
    // array untouched.
    long[] snapshot = new long[actualCount];
    for (int i = 0; i < actualCount; i++) {
      snapshot[i] = values[i];
    }
    // The percentiles and the maximum read from index positions, so they depend on this ascending
    // order. The last element is the maximum.
    Arrays.sort(snapshot);
    return new TimeBudget(
        actualCount,
        ReceiverSupport.percentile(snapshot, 50),
        ReceiverSupport.percentile(snapshot, 95),
        snapshot[actualCount - 1],
        count);
  }

  /**
   * Ignored unless the session is RTSP and a report was passed. Eleven named fields of the report
   * are handed to senderReportStats.record while the lock is held.
   */
  public void recordRtcpSenderReport(Object rtcpSenderReport) {
    LegacyExoPlayer player = owner;
    if (!player.isRtsp || rtcpSenderReport == null) {
      return;
    }
    synchronized (player.lock) {
      // Any RTSP callback that carries data sets rtspStatsActive, marking that RTSP statistics are
      // being collected for this play.
      player.rtspStatsActive = true;
      player.senderReportStats.record(
          LegacyPlayerUtils.readIntField(0, rtcpSenderReport, "trackId"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "ssrc"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "rtpTimestamp"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "ntpTimeMs"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "rawNtpSeconds"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "rawNtpFraction"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "receivedElapsedRealtimeMs"),
          LegacyPlayerUtils.readStringField(rtcpSenderReport, "transportMode"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "clockRate"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "packetCount"),
          LegacyPlayerUtils.readLongField(0L, rtcpSenderReport, "octetCount"));
    }
  }


  /**
   * Stores the newest access unit's RTP timestamp, sample time and assembly time. The timestamp
   * pair also goes into a ring, and the assembly latency is recomputed from these values. A
   * backlog check follows once the lock is released.
   */
  public void recordAccessUnitReady(Object accessUnit) {
    LegacyExoPlayer player = owner;
    if (!player.isRtsp || accessUnit == null) {
      return;
    }
    synchronized (player.lock) {
      player.rtspStatsActive = true;
      player.accessUnitReadyCount += 1;
      player.lastAccessUnitRtpTimestamp = LegacyPlayerUtils.readLongField(0L, accessUnit, "rtpTimestamp");
      player.lastAccessUnitSampleTimeUs = LegacyPlayerUtils.readLongField(0L, accessUnit, "sampleTimeUs");
      player.lastAccessUnitAssembledMs =
          LegacyPlayerUtils.readLongField(0L, accessUnit, "assembledElapsedRealtimeMs");
      long[] rtpTimestamps = player.accessUnitRtpTimestamps;
      long[] assembledTimes = player.accessUnitAssembledTimes;
      // The ring index advances even when the pair below is not stored, so a skipped entry leaves
      // whatever older pair was in that slot.
      int index = player.accessUnitRingIndex++;
      long rtpTimestamp = player.lastAccessUnitRtpTimestamp;
      long assembledMs = player.lastAccessUnitAssembledMs;
      // ring buffer sized to a power of two
      if (rtpTimestamp > 0L && assembledMs > 0L) {
        // Subtraction binds tighter than &, so this is (length - 1) & index. With length 64 and
        // index 70 the slot is 6. The mask also stays non-negative after the int index wraps past
        // its maximum.
        int slot = rtpTimestamps.length - 1 & index;
        rtpTimestamps[slot] = rtpTimestamp;
        assembledTimes[slot] = assembledMs;
      }
      // The latency is counted only when the frame last rendered carries this access unit's RTP
      // timestamp and all four values are positive. It is the assembly time minus the latest
      // packet arrival, floored at zero. For example, assembled at 10 250 and last arrival at 10
      // 180 gives 70 ms. Any other case stores 0.
      long durationUs = (player.renderedRtpTimestamp <= 0 || player.latestPacketArrivalMs <= 0
          || player.lastAccessUnitRtpTimestamp <= 0 || player.lastAccessUnitAssembledMs <= 0
          || player.renderedRtpTimestamp != player.lastAccessUnitRtpTimestamp) ? 0L :
          Math.max(0L, player.lastAccessUnitAssembledMs - player.latestPacketArrivalMs);
      player.assemblyLatencyMs = durationUs;
    }
    // Called after the lock is released. checkBacklog takes owner.lock itself and, off the handler
    // thread, posts instead of running.
    owner.recoveryHandler.checkBacklog("access-unit-ready");
  }

  /**
   * Handles a backlog-triggered reset of the reordering queue. It moves recovery into
   * drop_until_idr, updates the queue and sequence statistics, and logs a full diagnostic line. It
   * then logs a runtime snapshot and posts a deferred action that carries the backlog.
   */
  public void logBacklogQueueReset(Object stats) {
    if (!owner.isRtsp || stats == null) {
      return;
    }
    long enqueueWait;
    String reset =
        ReceiverSupport.reasonName(LegacyPlayerUtils.readIntField(0, stats, "reason"));
    boolean readInProgress =
        LegacyPlayerUtils.readBooleanField(stats, "dataChannelReadInProgress");
    // Long.MIN_VALUE is passed for the two stall fields. The stall class in the log below treats a
    // negative value as having no baseline.
    long extractorStall =
        LegacyPlayerUtils.readLongField(Long.MIN_VALUE, stats,
                             "dataChannelReadInProgressMs");
    long readerConsumerStall =
        LegacyPlayerUtils.readLongField(Long.MIN_VALUE, stats,
                             "dataChannelConsumerStallMs");
    String readerThreadName =
        LegacyPlayerUtils.readStringField(stats, "dataChannelReaderThreadName");
    long enqueueWaitValue =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "oldestPacketAgeMs"));
    long actualSeq = Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "queueSpanMs"));
    // The backlog is the larger of the oldest packet age and the queue span, each floored at zero.
    // For example, an age of 900 and a span of 1200 give 1200.
    enqueueWait = Math.max(enqueueWaitValue, actualSeq);
    synchronized (owner.lock) {
      owner.rtspStatsActive = true;
      owner.queueResetCount += 1;
      owner.transportMode = ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, stats, "transportMode"));
      owner.queueDepth =
          Math.max(0, LegacyPlayerUtils.readIntField(0, stats, "queueDepth"));
      // The depth peak and the dropped count below only rise here, so a smaller value from a later
      // reset does not lower them.
      owner.maxQueueDepth = Math.max(owner.maxQueueDepth, owner.queueDepth);
      owner.droppedPacketCount =
          Math.max(owner.droppedPacketCount, Math.max(0,
              LegacyPlayerUtils.readIntField(0, stats, "droppedPacketCount")));
      owner.recoveryState = "drop_until_idr";
      owner.recoveryReason = "backlog-queue-reset:".concat(reset);
      owner.recoveryInProgress = true;
      // backlogMs is raised, never lowered, here. checkBacklog later overwrites it with a fresh
      // measurement.
      owner.backlogMs = Math.max(owner.backlogMs, enqueueWait);
      owner.lastRecoveryEventMs = SystemClock.elapsedRealtime();
      owner.lastRecoveryActionMs = owner.lastRecoveryEventMs;
      owner.expectedSequence =
          LegacyPlayerUtils.readIntField(-1, stats, "expectedSequenceNumber");
      owner.actualSequence =
          LegacyPlayerUtils.readIntField(-1, stats, "actualSequenceNumber");
      owner.lastDequeuedSequence =
          LegacyPlayerUtils.readIntField(-1, stats, "lastDequeuedSequenceNumber");
      owner.lastQueuedSequence =
          LegacyPlayerUtils.readIntField(-1, stats, "lastQueuedSequenceNumber");
      owner.interArrivalMaxMs =
          Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "recentPacketInterArrivalMaxMs"));
      owner.extractorStallMs =
          Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "extractorReadStallMs"));
      // The start of the backlog keeps its earliest time while a backlog is already being tracked.
      // Only a zero or negative value is replaced.
      if (owner.backlogSinceMs <= 0) {
        owner.backlogSinceMs = owner.lastRecoveryEventMs;
      }
    }
    // The stall class is chosen as follows. When a read is in progress, a stall of 0 or more gives
    // read_in_progress and a negative one gives read_in_progress_no_baseline. Otherwise a consumer
    // stall of exactly 0, above 0 or below 0 gives the three consumer or unknown classes.
    owner.log("rtsp backlog-queue-reset track=" +
                           LegacyPlayerUtils.readIntField(0, stats, "trackId") +
                           " reason=" + reset + " mode=" +
                           ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, stats, "transportMode")) +
                           " queueDepth=" +
                           LegacyPlayerUtils.readIntField(0, stats, "queueDepth") +
                           " dropped=" +
                           LegacyPlayerUtils.readIntField(0, stats, "droppedPacketCount") + " oldestAgeMs=" +
                           LegacyPlayerUtils.readLongField(0L, stats, "oldestPacketAgeMs") +
                           " queueSpanMs=" +
                           LegacyPlayerUtils.readLongField(0L, stats, "queueSpanMs") + " expectedSeq=" +
                           LegacyPlayerUtils.readIntField(-1, stats, "expectedSequenceNumber") + " actualSeq=" +
                           LegacyPlayerUtils.readIntField(-1, stats, "actualSequenceNumber") +
                           " interArrivalMaxMs=" +
                           LegacyPlayerUtils.readLongField(0L, stats, "recentPacketInterArrivalMaxMs") +
                           " extractorStallMs=" +
                           LegacyPlayerUtils.readLongField(0L, stats, "extractorReadStallMs") +
                           " dataChannelReadInProgress=" + readInProgress +
                           " dataChannelReadInProgressMs=" +
                           extractorStall +
                           " dataChannelConsumerStallMs=" +
                           readerConsumerStall + " dataChannelReaderThread=" +
                           readerThreadName + " dataChannelStallClass=" +
                           (readInProgress ?
                               (extractorStall >= 0L ? "read_in_progress" :
                                   "read_in_progress_no_baseline") :
                                   (readerConsumerStall == 0L ? "consumer_recent_read_completion" :
                                       (readerConsumerStall > 0L ? "consumer_outside_read" :
                                           "unknown_no_baseline"))));
    // The snapshot is built and logged through the statsHandler instance and its owner, which may
    // be a different ClockSync object than this one.
    ClockSync stats5 = owner.statsHandler;
    long elapsedRealtime = SystemClock.elapsedRealtime();
    Runtime runtime = Runtime.getRuntime();
    // Used heap is the runtime's total minus its free memory, floored at zero.
    long heapUsed = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
    StringBuilder snapshot = new StringBuilder("rtsp backlog-runtime-snapshot phase=callback backlogMs=")
        .append(enqueueWait).append(" thread=");
    snapshot.append(Thread.currentThread().getName());
    snapshot.append(" priority=");
    LegacyExoPlayer statsOwner = stats5.owner;
    int priority = 0;
    // Thread priority lookups can throw. The catch keeps a failure here from aborting the
    // snapshot.
    try {
      priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
    } catch (RuntimeException ignored) {
      // priority stays 0 when it cannot be read
    }
    snapshot.append(priority);
    snapshot.append(" threadCpuMs=");
    // Thread CPU time arrives in nanoseconds and is divided down to milliseconds.
    snapshot.append(Math.max(0L, Debug.threadCpuTimeNanos() / 1000000L));
    snapshot.append(" heapUsedBytes=").append(heapUsed).append(" heapTotalBytes=");
    statsOwner.log(snapshot.append(runtime.totalMemory()).append(" heapMaxBytes=").append(runtime.maxMemory())
        .append(" nativeHeapBytes=").append(Math.max(0L, Debug.getNativeHeapAllocatedSize())).toString());
    // The deferred action of kind 3 carries the backlog and the time of this callback to the
    // handler thread.
    statsOwner.handler.post(new DeferredAction(3, enqueueWait, elapsedRealtime, stats5));
  }


  /**
   * Records a decoder input and tries to attach an RTP timestamp to it. The local queuedAtMs holds
   * the sample time, elapsedRealtimeMs holds the RTP timestamp, and rtpTimestamp holds the queue
   * time, as read below.
   */
  public void recordDecoderInputQueued(Object input) {
    LegacyExoPlayer player = owner;
    if (!player.isRtsp || input == null) {
      return;
    }
    long queuedAtMs = LegacyPlayerUtils.readLongField(0L, input, "sampleTimeUs");
    long elapsedRealtimeMs =
        LegacyPlayerUtils.readLongField(0L, input, "rtpTimestamp");
    String status = "unknown";
    // A positive RTP timestamp counts as mapped. Otherwise the status code maps 0 to mapped, 1 to
    // not-found and 2 to cleared-for-recovery, and any other code leaves unknown.
    if (elapsedRealtimeMs > 0) {
      status = "mapped";
    } else {
      int statusCode =
          LegacyPlayerUtils.readIntField(-1, input, "rtpTimestampMappingStatus");
      if (statusCode == 0) {
        status = "mapped";
      } else if (statusCode == 1) {
        status = "not-found";
      } else if (statusCode == 2) {
        status = "cleared-for-recovery";
      }
    }
    long rtpTimestamp =
        LegacyPlayerUtils.readLongField(0L, input, "queuedElapsedRealtimeMs");
    // When queuedElapsedRealtimeMs is zero or negative, the elapsedRealtimeMs field is used as the
    // queue time instead.
    if (rtpTimestamp <= 0) {
      rtpTimestamp =
          LegacyPlayerUtils.readLongField(0L, input, "elapsedRealtimeMs");
    }
    synchronized (player.lock) {
      player.rtspStatsActive = true;
      player.decoderInputCount += 1;
      player.lastDecoderInputMs = rtpTimestamp;
      player.decoderInputMappingStatus = status;
      // Without an RTP timestamp, the sample time is looked up in the ring filled by
      // recordMediaPeriodTiming. The first slot with the same sample time and a positive timestamp
      // wins. The scan covers the shorter of the two ring lengths.
      if (elapsedRealtimeMs <= 0 && player.sampleTimeRing != null && player.rtpTimestampRing != null &&
          queuedAtMs >= 0) {
        for (int i = 0, n = Math.min(player.sampleTimeRing.length,
                                     player.rtpTimestampRing.length); i < n; i++) {
          if (player.sampleTimeRing[i] == queuedAtMs && player.rtpTimestampRing[i] > 0) {
            elapsedRealtimeMs = player.rtpTimestampRing[i];
            break;
          }
        }
      }
      if (elapsedRealtimeMs > 0) {
        player.lastDecoderInputRtpTimestamp = elapsedRealtimeMs;
        // A mapping found in the ring is written to the ring again, so it moves to the newest
        // slot. The call runs with owner.lock held, as recordMediaPeriodTiming expects.
        player.statsHandler.recordMediaPeriodTiming(queuedAtMs, elapsedRealtimeMs);
        long[] rtpTimestamps = player.decoderInputRtpTimestamps;
        long[] inputTimes = player.decoderInputTimes;
        // This uses the same power-of-two masking as the access-unit ring. The pair is stored only
        // when a queue time is known.
        int index = player.decoderInputRingIndex++;
        if (elapsedRealtimeMs > 0L && rtpTimestamp > 0L) {
          int slot = rtpTimestamps.length - 1 & index;
          rtpTimestamps[slot] = elapsedRealtimeMs;
          inputTimes[slot] = rtpTimestamp;
        }
      }
    }
  }

  /**
   * Updates recovery state for one H.264 recovery event. eventType selects the branch, and the
   * locals read the drop count, wait duration, last RTP sequence, last RTP timestamp and
   * IDR-recovered count under the names declared here.
   */
  public void logH264Recovery(Object recovery, String eventType) {
    if (!owner.isRtsp || recovery == null) {
      return;
    }
    String reset =
        ReceiverSupport.reasonName(LegacyPlayerUtils.readIntField(0, recovery, "reason"));
    int queueSpanMs =
        Math.max(0, LegacyPlayerUtils.readIntField(0, recovery, "droppedUntilIdrCount"));
    long oldestPacketAgeMs =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, recovery, "waitingForIdrDurationMs"));
    int queueDepth =
        Math.max(0, LegacyPlayerUtils.readIntField(0, recovery, "lastRtpSequence"));
    long droppedPacketCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, recovery, "lastRtpTimestamp"));
    long currentSample = Math.max(0L, LegacyPlayerUtils.readLongField(0L, recovery, "idrRecoveredCount"));
    boolean droppedEvent = "dropped-until-idr".equals(eventType);
    boolean logEvent = !droppedEvent;
    // Dropped-until-IDR events are considered for logging only at counts of 1 or less or at
    // multiples of 30, and then only when shouldLogRecovery allows. Counts 1, 30 and 60 may log,
    // and 31 never does. Other event types are always logged.
    if (droppedEvent && (queueSpanMs <= 1 || queueSpanMs % 30 == 0)) {
      logEvent = owner.shouldLogRecovery(SystemClock.elapsedRealtime());
    }
    boolean fallbackNeeded = false;
    synchronized (owner.lock) {
      // For dropped events that are not logged, the previous recovery reason stays in place.
      if (!droppedEvent || logEvent) {
        owner.recoveryReason = eventType + ":" + reset;
      }
      owner.lastRecoveryEventMs = SystemClock.elapsedRealtime();
      owner.waitingForIdrMs = oldestPacketAgeMs;
      owner.lastRtpSequence = queueDepth;
      owner.lastRtpTimestamp = droppedPacketCount;
      // The IDR-recovered count only rises, so an event that reports a lower value leaves it
      // unchanged.
      owner.idrRecoveredCount = Math.max(owner.idrRecoveredCount, currentSample);
      if ("wait-idr-started".equals(eventType)) {
        owner.recoveryState = "drop_until_idr";
        owner.recoveryInProgress = true;
        owner.waitIdrStartedCount += 1;
        owner.backlogSinceMs = owner.lastRecoveryEventMs;
        // repeated IDR waits on UDP within 10 s switch the source to TCP
        if (owner.sourceKind == 4 && !owner.forceTcp &&
            "udp".equals(owner.transportMode)) {
          if (owner.udpStallWindowStartMs > 0 && owner.lastRecoveryEventMs - owner.udpStallWindowStartMs <= 10000) {
            owner.udpStallCount =
                owner.udpStallCount + 1;
          } else {
            owner.udpStallWindowStartMs = owner.lastRecoveryEventMs;
            owner.udpStallCount = 1;
          }
          if (owner.udpStallCount >= 3) {
            owner.forceTcp = true;
            fallbackNeeded = true;
          }
        }
      } else if ("dropped-until-idr".equals(eventType)) {
        owner.recoveryState = "drop_until_idr";
        owner.recoveryInProgress = true;
        owner.maxDroppedUntilIdr = Math.max(owner.maxDroppedUntilIdr, queueSpanMs);
      } else if ("wait-idr-timeout".equals(eventType)) {
        owner.recoveryState = "wait_idr_timeout";
        owner.recoveryInProgress = true;
        owner.waitIdrTimeoutCount += 1;
        if (oldestPacketAgeMs > 0) {
          owner.backlogMs = Math.max(owner.backlogMs, oldestPacketAgeMs);
        }
      } else if ("wait-idr-ended".equals(eventType)) {
        owner.recoveryState = "recovered";
        owner.recoveryInProgress = false;
        owner.recoveredCount += 1;
        owner.backlogSinceMs = 0;
        owner.idrRequestCount = 0;
        owner.idrRetrySinceMs = 0;
        owner.idrRetryCount = 0;
      } else {
        owner.recoveryState = "access_unit_corrupted";
      }
    }
    // The task is posted outside the lock, using the URI and code 22, once forceTcp is already
    // set.
    if (fallbackNeeded) {
      String uri = owner.uri;
      owner.handler.post(new DispatchTask(this, uri, 22));
    }
    if (!droppedEvent || logEvent) {
      owner.log("rtsp h264-recovery event=" + eventType +
                             " reason=" + reset + " waitingForIdr=" +
                             LegacyPlayerUtils.readBooleanField(recovery, "waitingForIdr") + " droppedUntilIdr=" +
                             queueSpanMs + " waitingForIdrMs=" +
                             oldestPacketAgeMs);
    }
  }

  /**
   * Decides what to do when the RTSP stack reports that a media period needs recovery. A signal is
   * either escalated to a deferred task, suppressed, or made the trigger that closes the rebuild
   * gate. A PeriodRecoveryTask is posted only in that last case. Video-only policies (streamCount
   * 3) are excluded because checkVideoLatency handles them.
   */
  public void handleMediaPeriodRecovery(Object recovery) {
    if (owner.bufferPolicy == null || owner.bufferPolicy.streamCount == 3) {
      return;
    }
    if (recovery == null) {
      return;
    }
    int protocol = owner.protocol;
    boolean rtsp = owner.isRtsp;
    int mode = LegacyPlayerUtils.readIntField(0, recovery, "transportMode");
    int generation = LegacyPlayerUtils.readIntField(0, recovery, "action");
    // The method acts only for RTSP on protocol 2, with transport mode 2 and action 1. Any other
    // signal is ignored without logging.
    if (!rtsp || protocol != 2 || mode != 2 || generation != 1) {
      return;
    }
    Object source = owner.rtspSource;
    String sourceId =
        owner.uri;
    long signalSequence =
        LegacyPlayerUtils.readLongField(0L, recovery, "recoveryGeneration");
    // packetCount holds the transport mode read a second time. It is passed on to
    // PeriodRecoveryTask.
    int packetCount =
        LegacyPlayerUtils.readIntField(0, recovery, "transportMode");
    int recoveryGeneration =
        LegacyPlayerUtils.readIntField(-1, recovery, "sampleQueueUnreadSampleCount");
    long result =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, recovery, "sampleQueueBufferedAheadMs"));
    long bufferedAheadUs =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, recovery, "mediaPeriodBufferedAheadMs"));
    // The backlog is the larger of the sample-queue and media-period buffered-ahead values. For
    // example, 1200 and 1700 give 1700.
    long unreadSampleCount = Math.max(result, bufferedAheadUs);
    // nowMs holds the active catch-up token. A positive value means a media-period catch-up is
    // running.
    long nowMs =
        owner.activeCatchupToken;
    boolean catchupInFlight;
    synchronized (owner.lock) {
      // The rebuild gate closed with a source generation of 0 is the state this method leaves
      // below. The other closing path, onMediaSourceStarted, stores the media-source generation
      // instead.
      catchupInFlight = nowMs > 0L
          || (owner.rebuildGateClosed && owner.rebuildGateSourceGeneration == 0L);
    }
    if (catchupInFlight) {
      // During a catch-up, a backlog of 2000 ms or more escalates. So does a backlog of 1500 ms or
      // more when the unread count is unknown (0 or less) or above 45. For example, 1600 ms with
      // 50 unread escalates, while 1600 ms with 20 unread is suppressed.
      if (unreadSampleCount >= 2000L ||
          (unreadSampleCount >= 1500L &&
              (recoveryGeneration <= 0 || recoveryGeneration > 45))) {
        owner.handler.post(new DeferredPlayerTask(this, source, sourceId, unreadSampleCount,
            signalSequence, recoveryGeneration));
        return;
      }
      owner.log("rtsp media-period-recovery-suppressed reason=media-period-catchup-in-flight generation=" +
                             signalSequence + " backlogMs=" +
                             unreadSampleCount + " unreadSamples=" +
                             recoveryGeneration);
      return;
    }
    boolean latencyCatchup;
    synchronized (owner.lock) {
      // While speed catch-up is on, signals with a backlog under 1500 ms are left to that
      // catch-up.
      latencyCatchup = owner.catchupActive && unreadSampleCount < 1500L;
    }
    if (latencyCatchup) {
      owner.log("rtsp media-period-recovery-suppressed reason=latency-catchup-active generation=" +
                             signalSequence + " backlogMs=" +
                             unreadSampleCount);
      return;
    }
    long clockTickCount;
    long gateToken;
    boolean gateSuppressed;
    boolean triggerCallback;
    synchronized (owner.lock) {
      // A signal is accepted only when the gate is open, no recovery is pending, and its
      // generation is newer than the last one accepted. Duplicate and older generations are
      // dropped.
      boolean activeGeneration =
          !owner.rebuildGateClosed && !owner.mediaPeriodRecoveryPending
              && signalSequence > owner.mediaPeriodRecoveryGeneration;
      if (!activeGeneration) {
        if (owner.rebuildGateClosed) {
          // Signals that arrive while the gate is closed are counted, and the running count
          // appears in the suppression log.
          clockTickCount = owner.suppressedRecoveryCount += 1L;
          gateSuppressed = true;
        } else {
          clockTickCount = 0L;
          gateSuppressed = false;
        }
        gateToken = 0L;
        triggerCallback = false;
      } else {
        owner.mediaPeriodRecoveryPending = true;
        owner.mediaPeriodRecoveryGeneration = signalSequence;
        owner.rebuildGateClosed = true;
        // Each closing takes the next gate sequence as its token. The posted recovery task carries
        // this token so that it can be matched to the closing it belongs to.
        gateToken = owner.rebuildGateSequence + 1L;
        owner.rebuildGateSequence = gateToken;
        owner.rebuildGateToken = gateToken;
        owner.rebuildGateSourceGeneration = 0L;
        owner.rebuildGateReleased = false;
        owner.onRebuildGateClosed();
        owner.recoveryState = "rebuild_required";
        owner.recoveryReason = "media-period-recovery:".concat(
                              LegacyPlayerUtils.readStringField(recovery, "detail"));
        owner.lastRecoveryEventMs = SystemClock.elapsedRealtime();
        gateSuppressed = false;
        clockTickCount = 0L;
        triggerCallback = true;
      }
    }
    if (gateSuppressed) {
      owner.log("rtsp media-period-recovery-suppressed reason=session-rebuild-gate generation=" +
                             signalSequence + " count=" +
                             clockTickCount);
      return;
    }
    if (!triggerCallback) {
      return;
    }
    owner.log("rtsp media-period-recovery-required track=" +
                           LegacyPlayerUtils.readIntField(0, recovery, "trackId") +
                           " mode=" +
                           ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, recovery, "transportMode")) +
                           " reason=" +
                           ReceiverSupport.reasonName(LegacyPlayerUtils.readIntField(0, recovery, "reason")) +
                           " action=" +
                           LegacyPlayerUtils.readIntField(0, recovery, "action") +
                           " generation=" + signalSequence +
                           " sampleQueueMs=" + result +
                           " mediaPeriodMs=" + bufferedAheadUs +
                           " triggerSampleUs=" +
                           LegacyPlayerUtils.readLongField(-1L, recovery, "triggerSampleTimeUs") +
                           " largestQueuedSampleUs=" +
                           LegacyPlayerUtils.readLongField(-1L, recovery, "largestQueuedSampleTimeUs") +
                           " sampleReadIndex=" +
                           LegacyPlayerUtils.readIntField(-1, recovery, "sampleQueueReadIndex") +
                           " sampleWriteIndex=" +
                           LegacyPlayerUtils.readIntField(-1, recovery, "sampleQueueWriteIndex") +
                           " sampleUnreadCount=" + recoveryGeneration +
                           " confirmationReads=" +
                           LegacyPlayerUtils.readIntField(0, recovery, "confirmationReadCount") +
                           " detail=" +
                           LegacyPlayerUtils.readStringField(recovery, "detail"));
    // The task is posted after the lock is released and carries both buffered-ahead values
    // separately.
    owner.handler.post(new PeriodRecoveryTask(this, source, sourceId, gateToken, result, bufferedAheadUs,
        packetCount, recoveryGeneration));
  }

  /**
   * Records a sample read by the extractor along with its buffered-ahead values. When the sample
   * has no RTP timestamp, one is borrowed from the last access unit if its sample time matches.
   * Video samples, or samples with an empty MIME type, then trigger a backlog check.
   */
  public void recordSampleRead(Object sample) {
    LegacyExoPlayer player = owner;
    if (!player.isRtsp || sample == null) {
      return;
    }
    long result = LegacyPlayerUtils.readLongField(0L, sample, "sampleTimeUs");
    long bufferedAheadUs =
        LegacyPlayerUtils.readLongField(0L, sample, "rtpTimestamp");
    String unreadSampleCount =
        LegacyPlayerUtils.readStringField(sample, "sampleMimeType");
    String status = "unknown";
    // The status rules match recordDecoderInputQueued. A positive timestamp counts as mapped, and
    // otherwise codes 0, 1 and 2 are named.
    if (bufferedAheadUs > 0) {
      status = "mapped";
    } else {
      int recoveryGeneration =
          LegacyPlayerUtils.readIntField(-1, sample, "rtpTimestampMappingStatus");
      if (recoveryGeneration == 0) {
        status = "mapped";
      } else if (recoveryGeneration == 1) {
        status = "not-found";
      } else if (recoveryGeneration == 2) {
        status = "cleared-for-recovery";
      }
    }
    synchronized (player.lock) {
      long signalSequence = player.lastAccessUnitSampleTimeUs;
      long nowMs = player.lastAccessUnitRtpTimestamp;
      // For example, if the last access unit had sample time 3 000 000 µs and this sample has the
      // same time, that unit's RTP timestamp is used. Otherwise the timestamp stays 0 and no
      // mapping is recorded.
      if (bufferedAheadUs <= 0) {
        if (signalSequence >= 0 && result >= 0 &&
            signalSequence == result) {
          bufferedAheadUs =
              Math.max(0L, nowMs);
        } else {
          bufferedAheadUs = 0;
        }
      }
      player.rtspStatsActive = true;
      player.sampleReadCount += 1;
      LegacyPlayerUtils.readLongField(0L, sample, "readElapsedRealtimeMs");
      player.sampleMappingStatus = status;
      // These two values feed the backlog measurement in checkBacklog, checkMediaClockLag and
      // checkVideoLatency, which take the largest non-negative of them and the assembly latency.
      player.sampleQueueAheadMs = Math.max(0L, LegacyPlayerUtils.readLongField(0L, sample, "sampleQueueBufferedAheadMs"));
      player.mediaPeriodAheadMs = Math.max(0L, LegacyPlayerUtils.readLongField(0L, sample, "mediaPeriodBufferedAheadMs"));
      if (bufferedAheadUs > 0) {
        player.statsHandler.recordMediaPeriodTiming(result, bufferedAheadUs);
      }
    }
    // Samples with other MIME types, such as audio, update statistics but start no backlog check.
    if (unreadSampleCount.length() == 0 ||
        unreadSampleCount.startsWith("video/")) {
      owner.recoveryHandler.checkBacklog("sample-read");
    }
  }

  /**
   * Records a transport fallback reported by the RTSP stack. Reason codes 1, 2 and 3 get names,
   * and any other code stays unknown.
   */
  public void logTransportFallback(Object event) {
    if (!owner.isRtsp || event == null) {
      return;
    }
    int generation = LegacyPlayerUtils.readIntField(0, event, "trackId");
    int reasonCode = LegacyPlayerUtils.readIntField(0, event, "reason");
    String sourceId = "unknown";
    if (reasonCode == 1) {
      sourceId = "udp-unsupported";
    } else if (reasonCode == 2) {
      sourceId = "udp-no-sample";
    } else if (reasonCode == 3) {
      sourceId = "tcp-fallback-unavailable";
    }
    String unreadSampleCount =
        ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, event, "fromTransportMode"));
    String packetCount =
        ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, event, "toTransportMode"));
    long fallbackAtMs = LegacyPlayerUtils.readLongField(0L, event, "fallbackElapsedRealtimeMs");
    synchronized (owner.lock) {
      // A UDP to TCP-interleaved fallback on source kind 4 sets forceTcp. prepare passes that flag
      // when it builds the next media source.
      if (owner.sourceKind == 4 &&
          "udp".equals(unreadSampleCount) &&
          "tcp-interleaved".equals(packetCount)) {
        owner.forceTcp = true;
      }
      owner.rtspStatsActive = true;
      owner.transportFallbackCount += 1;
      owner.fallbackReason = sourceId;
      owner.fallbackFrom = unreadSampleCount;
      owner.fallbackTo = packetCount;
      owner.fallbackMs = fallbackAtMs;
      owner.recoveryState = "transport_fallback";
      owner.recoveryReason = sourceId;
      owner.lastRecoveryEventMs = SystemClock.elapsedRealtime();
    }
    owner.log("rtsp transport-fallback track=" + generation +
                           " reason=" + sourceId + " from=" +
                           unreadSampleCount + " to=" + packetCount);
  }

  @Override
  public void onStopped() {}

  /**
   * Calls posted through this sink are discarded. sendCall below does the same.
   */
  @Override
  public void postCall(String callbackName, Object[] args) {
  }

  /**
   * Runs when the first RTP packet has not arrived in time. The first timeout triggers one
   * rebuild. A later timeout gets one late-packet grace period if that is enabled, and after that
   * the play fails with an error.
   */
  public void handleFirstPacketRecovery(String reasonCode) {
    boolean rebuilt = false;
    // The skip branch logs each condition, so the log shows which one stopped the recovery.
    if (!owner.isRtsp || owner.firstPacketSeen ||
        !owner.wantsPlay || owner.uri.length() == 0) {
      rebuilt = true;
    }
    if (rebuilt) {
      owner.log("rtsp first-packet-recovery skipped reason=" +
                             reasonCode + " rtsp=" + owner.isRtsp +
                             " firstPacketSeen=" +
                             owner.firstPacketSeen + " wantsPlay=" + owner.wantsPlay +
                             " uriEmpty=" +
                             (owner.uri.length() == 0));
      return;
    }
    if (owner.firstPacketRebuilt) {
      // one late-packet grace period before giving up
      if (owner.latePacketGraceEnabled && !owner.latePacketGraceUsed) {
        owner.latePacketGraceUsed = true;
        owner.handler.removeCallbacks(owner.firstPacketTimeout);
        // For protocol 2 the grace is retryDelayMs, but at least 1500 ms. For any other protocol
        // it is 0, which posts the timeout to run at once.
        long bufferAheadUs =
            owner.protocol == 2 ?
                Math.max(1500L,
                    LegacyMediaUtils.retryDelayMs(owner.protocol,
                        owner.startupBufferPolicy)) : 0L;
        owner.log("rtsp first-packet-recovery late-packet-grace reason=" +
                               reasonCode + " graceMs=" +
                               bufferAheadUs + " uri=" + owner.uri);
        owner.handler.postDelayed(owner.firstPacketTimeout, bufferAheadUs);
        return;
      }
      // With the rebuild and any grace used up, playback is marked failed, pending timeouts are
      // cancelled, and an IllegalStateException is reported as a playback error.
      owner.failed = true;
      owner.recoveryHandler.cancelTransportTimeouts();
      owner.log("rtsp first-packet-recovery failed reason=" + reasonCode + " uri=" + owner.uri);
      owner.reportError(LegacyMediaUtils.toPlaybackError(
          new IllegalStateException("RTSP first packet timeout after recovery")));
      return;
    }
    // Any media-period catch-up is cancelled and the speed is set back to normal before the player
    // is rebuilt.
    owner.statsHandler.scheduleMediaPeriodRecovery(owner.backlogMs,
        "first-packet-rebuild", false);
    // The flag is set before the rebuild so that the next timeout takes the grace or failure
    // branch instead of rebuilding again.
    owner.firstPacketRebuilt = true;
    owner.firstPacketRebuildCount += 1;
    owner.log("rtsp first-packet-recovery rebuild reason=" +
                           reasonCode + " uri=" + owner.uri);
    // The rebuild stops the player, builds a fresh item and source from the URI without forced
    // TCP, sets it at position 0, and reattaches the surface. It clears the first-packet flags,
    // prepares and plays. Timeouts are scheduled anew last so they measure from this new start.
    try {
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "stop");
      Uri targetUri = Uri.parse(owner.uri);
      Object loadControl = owner.mediaItemFactory.buildMediaItem(targetUri);
      Object mediaSource = owner.buildMediaSource(loadControl, false);
      owner.setMediaSource(0L, mediaSource);
      owner.attachSurface(owner.surface,
          "rtsp first-packet recovery");
      owner.firstPacketSeen = false;
      owner.noPacketRebuildActive = false;
      owner.playStartMs = SystemClock.elapsedRealtime();
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "prepare");
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "play");
      owner.startPositionUpdates();
      owner.startDiagnostics();
      owner.recoveryHandler.scheduleTransportTimeouts();
    } catch (Throwable throwable) {
      owner.failed = true;
      owner.log("rtsp first-packet-recovery rebuild failed reason=" +
                             reasonCode + " message=" +
                             LegacyPlayerUtils.describeError(throwable));
      owner.reportError(LegacyMediaUtils.toPlaybackError(throwable));
    }
  }

  @Override
  public void sendCall(String callbackName, Object[] args) {
  }

  /**
   * Stores a sample-time to RTP-timestamp pair in the ring that recordDecoderInputQueued searches.
   * Negative sample times and RTP timestamps of zero or less are ignored. The method takes no lock
   * itself, and its callers shown hold owner.lock.
   */
  public void recordMediaPeriodTiming(long sampleTimeUsUs, long rtpTimestamp) {
    if (sampleTimeUsUs < 0L || rtpTimestamp <= 0) {
      return;
    }
    // The mask needs a power-of-two ring length. With length 128 and index 130 the slot is 2.
    int index = owner.sampleRingIndex++ & (owner.sampleTimeRing.length - 1);
    owner.sampleTimeRing[index] = sampleTimeUsUs;
    owner.rtpTimestampRing[index] = rtpTimestamp;
  }

  /**
   * Records a request for an external IDR when the backlog is strong. There must be an RTSP source
   * and playback must be wanted.
   */
  public void requestExternalIdr(long backlogMs, String eventType) {
    if (!owner.isRtsp || !owner.wantsPlay || owner.rtspSource == null) {
      return;
    }
    synchronized (owner.lock) {
      owner.recoveryState = "request_external_idr";
      owner.recoveryReason = "backlog-strong:".concat(eventType);
      owner.backlogMs = backlogMs;
      owner.lastRecoveryActionMs = SystemClock.elapsedRealtime();
      owner.externalIdrRequestCount += 1;
      // idrRequestCount drives checkBacklog. Below 2 requests it asks for another IDR, and at 2 or
      // more it may rebuild the session.
      owner.idrRequestCount =
          owner.idrRequestCount + 1;
      owner.liveControlIdrCount += 1;
    }
    // The log line is rate-limited by shouldLogIdrRequest. The counters above are updated for
    // every request.
    if (owner.shouldLogIdrRequest(SystemClock.elapsedRealtime())) {
      owner.log("rtsp latency-recovery request-external-idr source=" +
                             eventType + " backlogMs=" + backlogMs +
                             " rtcpFallback=on-live-control-failure");
    }
  }

  /**
   * Callers shown hold owner.lock.
   */
  public void resetPlaybackTimers() {
    // Sets the media-clock tracking back to its starting values. Positions are set to
    // C.TIME_UNSET, meaning not known, the rate to 1.0, and the lag tracker and lag peak are
    // cleared.
    LegacyExoPlayer player = owner;
    player.mediaClockSamples = 0L;
    player.mediaClockLastUpdateMs = 0L;
    player.mediaClockPositionUs = C.TIME_UNSET;
    player.mediaClockStallCount = 0;
    player.seekInProgress = false;
    player.mediaClockPaused = false;
    player.mediaClockRebased = false;
    player.mediaClockBaseUs = C.TIME_UNSET;
    player.mediaClockTargetUs = C.TIME_UNSET;
    player.renderDelayMs = C.TIME_UNSET;
    player.mediaClockRate = 1.0F;
    player.mediaClockLag.reset();
    player.mediaClockLagPeakMs = 0L;
    player.mediaClockLagUpdatedMs = 0L;
  }


  /**
   * Clears per-play transport, packet, NACK, feedback and first-frame statistics. The base
   * counters are cleared too, so cumulative totals restart at zero. It ends by resetting the
   * playback timers while still holding the lock, which Java's reentrant monitors allow.
   */
  public void resetPlaybackState() {
    synchronized (owner.lock) {
      owner.statsPrimed = false;
      owner.sessionConfig = SessionConfig2.DEFAULT;
      owner.rtspStatsActive = false;
      owner.transportResetPending = false;
      owner.transportMode = "";
      owner.firstPacketArrivalMs = 0;
      owner.latestPacketArrivalMs = 0;
      owner.bytesReceived = 0;
      owner.firstDecodableTrackId = -1;
      owner.firstDecodableSeen = false;
      owner.firstDecodableMs = 0;
      owner.firstDecodableMarker = 0;
      owner.packetsReceived = 0;
      owner.packetDropCount = 0;
      owner.queueResetCount = 0;
      owner.queueDepth = 0;
      owner.maxQueueDepth = 0;
      owner.sequenceGap = 0;
      owner.droppedPacketCount = 0;
      owner.duplicatePacketCount = 0;
      owner.expectedPacketCount = 0;
      owner.receivedPacketCount = 0;
      owner.missingPacketCount = 0;
      owner.latePacketCount = 0;
      owner.gapEventCount = 0;
      owner.nackRequestCount = 0;
      owner.nackPacketCount = 0;
      owner.nackRetryCount = 0;
      owner.nackExpiredCount = 0;
      owner.nackTooLargeCount = 0;
      owner.nackRecoveredCount = 0;
      owner.lastNackRecoveredPacketCount = 0;
      owner.lastNackRecoveryMs = 0;
      owner.lastNackPid = -1;
      owner.maxGapSize = 0;
      owner.lastGapExpectedSequence = -1;
      owner.lastGapActualSequence = -1;
      owner.droppedPacketBase = 0;
      owner.duplicatePacketBase = 0;
      owner.expectedPacketBase = 0;
      owner.receivedPacketBase = 0;
      owner.missingPacketBase = 0;
      owner.latePacketBase = 0;
      owner.gapEventBase = 0;
      owner.nackRequestBase = 0;
      owner.nackPacketBase = 0;
      owner.nackRetryBase = 0;
      owner.nackExpiredBase = 0;
      owner.nackTooLargeBase = 0;
      owner.nackRecoveredBase = 0;
      owner.lastQueueStats = null;
      owner.feedbackRequestedCount = 0;
      owner.feedbackSentCount = 0;
      owner.feedbackThrottledCount = 0;
      owner.feedbackFailedCount = 0;
      owner.pliSentCount = 0;
      owner.firSentCount = 0;
      owner.firstFrameRendered = false;
      owner.firstFrameRenderedMs = 0;
      owner.bytesReceivedBase = 0;
      owner.packetsReceivedBase = 0;
      owner.playStartMs = 0;
      owner.feedbackTrackId = 0;
      owner.feedbackType = "";
      owner.feedbackReason = "";
      owner.feedbackTransport = "";
      owner.feedbackDetail = "";
      owner.recoveryHandler.resetPlaybackTimers();
    }
  }

  /**
   * Clears the session-wide counters. That covers the rebuild and first-decodable details, the
   * timestamp rings, the render statistics, the recovery state (back to normal), the IDR and
   * fallback tracking, and the RTCP sender-report statistics.
   */
  public void resetCounters() {
    synchronized (owner.lock) {
      owner.firstPacketRebuildCount = 0;
      owner.rebuildCount = 0;
      owner.rebuildFailureCount = 0;
      owner.sessionStartMs = 0;
      owner.sessionSetupMs = 0;
      owner.sessionState = "";
      owner.sessionDetail = "";
      owner.sessionDescribeMs = 0;
      owner.sessionDetailDelayMs = 0;
      owner.setupDelayMs = 0;
      owner.firstDecodableCount = 0;
      owner.lastFirstDecodableMs = 0;
      owner.decodableTrackId = 0;
      owner.decodableRtpSequence = 0;
      owner.decodableRtpTimestamp = 0;
      owner.decodableHasSps = false;
      owner.decodableHasPps = false;
      owner.decodableNalUnitType = 0;
      owner.decodableAccessUnitType = "";
      owner.firstDecodableLatencyMs = 0;
      owner.accessUnitReadyCount = 0;
      owner.lastAccessUnitRtpTimestamp = 0;
      owner.lastAccessUnitSampleTimeUs = 0;
      owner.lastAccessUnitAssembledMs = 0;
      owner.sampleReadCount = 0;
      owner.sampleMappingStatus = "";
      owner.decoderInputCount = 0;
      owner.lastDecoderInputMs = 0;
      owner.lastDecoderInputRtpTimestamp = 0;
      owner.decoderInputMappingStatus = "";
      owner.sampleRingIndex = 0;
      owner.accessUnitRingIndex = 0;
      owner.decoderInputRingIndex = 0;
      // One loop clears six rings using sampleTimeRing.length, so the other five must be at least
      // that long.
      for (int i = 0; i < owner.sampleTimeRing.length; i++) {
        owner.sampleTimeRing[i] = 0;
        owner.rtpTimestampRing[i] = 0;
        owner.accessUnitRtpTimestamps[i] = 0;
        owner.accessUnitAssembledTimes[i] = 0;
        owner.decoderInputRtpTimestamps[i] = 0;
        owner.decoderInputTimes[i] = 0;
      }
      owner.renderedFrameCount = 0;
      owner.framesDropped = 0;
      owner.lastRenderMs = 0;
      owner.renderGapMaxMs = 0;
      owner.renderLatencyMs = 0;
      owner.renderLatencyMaxMs = 0;
      owner.renderIntervalIndex = 0;
      owner.renderIntervalSum = 0;
      owner.renderLatencyIndex = 0;
      owner.renderLatencySum = 0;
      for (int i = 0; i < owner.renderIntervals.length; i++) {
        owner.renderIntervals[i] = 0;
        owner.renderLatencies[i] = 0;
      }
      for (int i = 0; i < owner.frameDelays.length; i++) {
        owner.frameDelays[i] = 0;
      }
      owner.frameDelayIndex = 0;
      owner.frameDelaySum = 0;
      owner.assemblyLatencyMs = 0;
      owner.sampleQueueAheadMs = 0;
      owner.mediaPeriodAheadMs = 0;
      owner.renderedRtpTimestamp = 0;
      owner.recoveryState = "normal";
      owner.recoveryReason = "";
      owner.recoveryInProgress = false;
      owner.backlogMs = 0;
      owner.lastRecoveryEventMs = 0;
      owner.lastRecoveryActionMs = 0;
      owner.externalIdrRequestCount = 0;
      owner.waitIdrStartedCount = 0;
      owner.maxDroppedUntilIdr = 0;
      owner.recoveredCount = 0;
      owner.sessionRebuildCount = 0;
      owner.liveControlIdrCount = 0;
      owner.waitIdrTimeoutCount = 0;
      owner.waitingForIdrMs = 0;
      owner.lastRtpSequence = 0;
      owner.lastRtpTimestamp = 0;
      owner.idrRecoveredCount = 0;
      owner.expectedSequence = -1;
      owner.actualSequence = -1;
      owner.lastDequeuedSequence = -1;
      owner.lastQueuedSequence = -1;
      owner.interArrivalMaxMs = 0;
      owner.extractorStallMs = 0;
      owner.transportFallbackCount = 0;
      owner.fallbackReason = "";
      owner.fallbackFrom = "";
      owner.fallbackTo = "";
      owner.fallbackMs = 0;
      owner.backlogSinceMs = 0;
      owner.idrRequestCount = 0;
      owner.idrRetrySinceMs = 0;
      owner.idrRetryCount = 0;
      // Clearing this flag lets the next off-thread checkBacklog call post a new check.
      owner.backlogCheckPosted = false;
      owner.mediaPeriodRecoveryPending = false;
      // With -1 stored, a signal generation of 0 or more counts as newer in
      // handleMediaPeriodRecovery.
      owner.mediaPeriodRecoveryGeneration = -1;
      RtcpSenderReportStats stats = owner.senderReportStats;
      stats.reportCount = 0L;
      stats.ssrc = 0L;
      stats.rtpTimestamp = 0L;
      stats.ntpTimeMs = 0L;
      stats.rawNtpSeconds = 0L;
      stats.rawNtpFraction = 0L;
      stats.transportMode = "";
      stats.receivedElapsedRealtimeMs = 0L;
      stats.clockRate = 0L;
      stats.packetCount = 0L;
      stats.octetCount = 0L;
    }
  }

  /**
   * Clears forced TCP, the UDP stall window and the media-source generation, then runs the
   * per-play reset inside the same lock.
   */
  public void resetTransportState() {
    synchronized (owner.lock) {
      owner.mediaSourceGeneration = 0L;
      owner.forceTcp = false;
      owner.udpStallWindowStartMs = 0L;
      owner.udpStallCount = 0;
      owner.recoveryHandler.resetPlaybackState();
    }
  }

  /**
   * Cancels both timeouts first, so at most one of each is pending. Before the transport is ready,
   * a 10 000 ms transport-ready timeout is posted. Once it is ready but no packet has arrived, the
   * first-packet timeout is posted instead. Nothing is posted when playback is inactive or failed,
   * or when a packet has already been seen.
   */
  public void scheduleTransportTimeouts() {
    owner.recoveryHandler.cancelTransportTimeouts();
    boolean active = owner.isActive();
    LegacyExoPlayer player = owner;
    if (player.isRtsp && active && !player.failed &&
        !player.transportReady && !player.firstPacketSeen) {
      player.log("rtsp transport-ready-timeout scheduled" +
                             " timeoutMs=10000" +
                             " wantsPlay=" +
                             this.owner.wantsPlay + " sourceReady=" +
                             (this.owner.rtspSource != null));
      this.owner.handler.postDelayed(this.owner.transportReadyTimeout,
          10000L);
      return;
    }
    LegacyExoPlayer player2 = this.owner;
    if (player2.isRtsp && active && !player2.failed &&
        player2.transportReady && !player2.firstPacketSeen) {
      // The first-packet timeout length comes from retryDelayMs for the protocol and startup
      // buffer policy.
      long timeoutMs =
          LegacyMediaUtils.retryDelayMs(this.owner.protocol, this.owner.startupBufferPolicy);
      this.owner.log("rtsp first-packet-timeout scheduled timeoutMs=" +
                             timeoutMs + " wantsPlay=" +
                             this.owner.wantsPlay + " sourceReady=" +
                             (this.owner.rtspSource != null));
      this.owner.handler.postDelayed(this.owner.firstPacketTimeout,
          timeoutMs);
    }
  }

  /**
   * Chooses the delay for the rebuild-gate check: 2000 ms for mirror sessions and 1500 ms for
   * protocol 2. Any other case gets 0, which postDelayedRebuildGateCheck raises to 250 ms.
   */
  public void scheduleCatchupCheck() {
    int protocol = owner.protocol;
    owner.recoveryHandler.postDelayedRebuildGateCheck(
        LegacyMediaUtils.isMirrorSession(protocol, owner.startupBufferPolicy) ? 2000L
       : (protocol == 2 ? 1500L : 0L));
  }

  /**
   * Posts a single rebuild-gate check for an active RTSP play that has seen a decodable frame,
   * wants playback and has not failed.
   */
  public void postDelayedRebuildGateCheck(long delayMs) {
    if (!owner.isActive()) {
      return;
    }
    LegacyExoPlayer player = this.owner;
    if (!player.isRtsp || !player.firstDecodableSeen || !player.wantsPlay ||
        player.failed) {
      return;
    }
    // The flag is read once without the lock to return early cheaply, and again under the lock so
    // two callers cannot both post.
    if (this.owner.rebuildGateCheckScheduled) {
      return;
    }
    DeferredAction check;
    synchronized (this.owner.lock) {
      if (this.owner.rebuildGateCheckScheduled) {
        return;
      }
      this.owner.rebuildGateCheckScheduled = true;
      player = this.owner;
      // Each check gets a new generation and records the current media-source generation.
      // cancelRebuildGateCheck bumps the generation, so a check that is already posted no longer
      // matches.
      long mediaGeneration = player.rebuildGateCheckGeneration + 1L;
      player.rebuildGateCheckGeneration = mediaGeneration;
      player.activeRebuildGateCheckGeneration = mediaGeneration;
      long sourceGeneration = player.mediaSourceGeneration;
      check = player.rebuildGateCheck = new DeferredAction(4, mediaGeneration, sourceGeneration, this);
    }
    // The delay is at least 250 ms, even when 0 is requested.
    player.handler.postDelayed(check, Math.max(250L, delayMs));
  }

  /**
   * Looks up a public setMediaSource(MediaSource, boolean) on the player's runtime class and calls
   * it with resetPosition true. When no such method exists, it falls back to owner.setMediaSource
   * at position 0. Access and invocation errors propagate to the caller.
   */
  public void applyMediaSource(Object mediaSource)
      throws IllegalAccessException, InvocationTargetException {
    try {
      Object player = owner.exoPlayer;
      Method setMediaSource =
          player.getClass().getMethod("setMediaSource",
              MediaSource.class, boolean.class);
      setMediaSource.invoke(player, mediaSource, Boolean.TRUE);
      owner.log("exo setMediaSource rtsp-recovery" +
                             " resetPosition=true");
    } catch (NoSuchMethodException unused) {
      owner.setMediaSource(0L, mediaSource);
    }
  }

  /**
   * Picks the catch-up speed. Backlogs of 800 ms or more get 1.08, smaller ones 1.02, and 1.0
   * applies when not speeding. For example, 950 ms gives 1.08 and 600 ms gives 1.02.
   */
  public void requestCatchupSpeed(long backlogMs, String eventType,
                                   boolean shouldSpeed) {
    float maxSpeed = 1.0f;
    if (shouldSpeed) {
      maxSpeed = backlogMs >= 800 ?
          1.08F : 1.02F;
    }
    owner.recoveryHandler.applyPlaybackSpeed(shouldSpeed, eventType, backlogMs, maxSpeed);
  }

  /**
   * Applies a catch-up speed change through setPlaybackSpeed, updating the catch-up fields only
   * when the call succeeds.
   */
  public void applyPlaybackSpeed(boolean active, String sourceId,
                                   long backlogMs, float maxSpeed) {
    if (!active) {
      maxSpeed = 1.0f;
    }
    LegacyExoPlayer player = owner;
    // While catch-up stays on, the speed can rise but not fall. For example, a request for 1.02
    // while at 1.08 changes nothing. A repeated off request is skipped as well.
    if (player.catchupActive == active &&
        (!active || maxSpeed <= player.catchupSpeed)) {
      return;
    }
    try {
      LegacyPlayerUtils.invokeMethodWithArg(player.exoPlayer,
          "setPlaybackSpeed", float.class,
          maxSpeed);
      // catchupChangedMs moves only on on/off transitions. checkBacklog and checkMediaClockLag use
      // it to hold a speed for 5 s.
      boolean transitioned =
          player.catchupActive != active;
      player.catchupActive = active;
      player.catchupSpeed = maxSpeed;
      if (transitioned) {
        player.catchupChangedMs = SystemClock.elapsedRealtime();
      }
      player.log("rtsp latency-catchup active=" + active +
                             " speed=" + maxSpeed + " source=" +
                             sourceId + " backlogMs=" + backlogMs);
    } catch (Throwable throwable) {
      player.log("rtsp latency-catchup failed active=" + active +
                             " source=" + sourceId + " backlogMs=" +
                             backlogMs + " message=" +
                             LegacyPlayerUtils.describeError(throwable));
    }
  }

  /**
   * Tries to start a media-period catch-up by speeding up playback instead of rebuilding. It
   * returns true only when the speed took effect and a health check was posted.
   */
  public boolean startMediaPeriodCatchup(Object source, String sourceUri, long gateToken,
                                         int transportMode, int unreadSamples, long backlogMs) {
    LegacyExoPlayer player;
    boolean seeking;
    boolean resetPending;
    long framesRendered;
    // The seek and reset flags and the rendered-frame count are read together under the lock. The
    // frame count is the baseline the health check compares against.
    synchronized (owner.lock) {
      player = owner;
      seeking = player.seekInProgress;
      resetPending = player.transportResetPending;
      framesRendered = player.renderedFrameCount;
    }
    int protocol = player.protocol;
    boolean rtsp = player.isRtsp;
    boolean wantsPlay = player.wantsPlay;
    boolean failed = player.failed;
    boolean catchupDisabled = player.catchupDisabled;
    boolean surfaceValid = LegacyPlayerUtils.isSurfaceValid(player.surface);
    // Start conditions are protocol 2, RTSP, transport mode 2, playback wanted, not failed,
    // catch-up not disabled, no seek or pending reset, and a valid surface. The backlog must also
    // be at least 800 ms and either under 1500 ms, or under 2000 ms with 1 to 45 unread samples.
    // For example, 1700 ms with 30 unread starts a catch-up, while 1700 ms with 0 unread does not.
    if (protocol == 2 && rtsp && transportMode == 2 && wantsPlay && !failed && !catchupDisabled
        && !seeking && !resetPending && surfaceValid && backlogMs >= 800L
        && (backlogMs < 1500L || backlogMs < 2000L && unreadSamples > 0 && unreadSamples <= 45)) {
      // Any running catch-up is cancelled first. That resets its speed, so the request below
      // starts from normal speed.
      owner.statsHandler.cancelMediaPeriodCatchup("replace", false);
      // Each catch-up gets a new token. Tasks and callbacks carrying an older token are ignored by
      // onCatchupContextChanged, onCatchupUnhealthy and isCurrentSource.
      long token = 1L + owner.catchupSequence;
      owner.catchupSequence = token;
      owner.activeCatchupToken = token;
      long durationMs = LegacyMediaUtils.catchupDurationMs(backlogMs);
      synchronized (owner.lock) {
        owner.recoveryState = "catchup";
        owner.recoveryReason = "media-period-signal";
        owner.backlogMs = backlogMs;
        owner.lastRecoveryActionMs = SystemClock.elapsedRealtime();
      }
      owner.recoveryHandler.requestCatchupSpeed(backlogMs, "media-period-recovery-signal", true);
      // If the speed change did not take effect, the token is withdrawn so that no catch-up
      // appears to be in flight.
      if (!owner.catchupActive) {
        owner.activeCatchupToken = 0L;
        return false;
      }
      owner.log("rtsp media-period-catchup started backlogMs=" + backlogMs
          + " unreadSamples=" + unreadSamples
          + " durationMs=" + durationMs
          + " gateToken=" + gateToken);
      // The health check runs 1500 ms later with the token, the source, the gate token, the
      // rendered-frame baseline, the backlog and the planned duration.
      HealthCheckTask check = owner.healthCheckTask = new HealthCheckTask(this, token, source, sourceUri,
          gateToken, framesRendered, backlogMs, durationMs);
      owner.handler.postDelayed(check, 1500L);
      return true;
    }
    return false;
  }

  /**
   * Removes the player, analytics and frame-metadata listeners from the player, ignoring any
   * failures. The listener fields are cleared whether or not the removal succeeded.
   */
  public void detachListeners() {
    LegacyExoPlayer player = owner;
    Object exoPlayer = player.exoPlayer;
    if (exoPlayer != null) {
      Object listener = player.playerListener;
      if (listener != null) {
        try {
          LegacyPlayerUtils.invokeMethodWithArg(exoPlayer, "removeListener", Player.Listener.class, listener);
        } catch (Throwable ignored) {
          // removal is best effort
        }
      }
    }
    if (exoPlayer != null) {
      Object listener = player.analyticsListener;
      if (listener != null) {
        try {
          LegacyPlayerUtils.invokeMethodWithArg(exoPlayer, "removeAnalyticsListener", AnalyticsListener.class, listener);
        } catch (Throwable ignored) {
          // removal is best effort
        }
      }
    }
    if (exoPlayer != null && player.frameMetadataListener != null) {
      try {
        // new Object[]{null} passes one null argument, clearing the listener. A bare null would be
        // taken as the argument array itself.
        exoPlayer.getClass().getMethod("setVideoFrameMetadataListener", VideoFrameMetadataListener.class)
            .invoke(exoPlayer, new Object[]{null});
      } catch (Throwable ignored) {
        // removal is best effort
      }
    }
    player.playerListener = null;
    player.analyticsListener = null;
    player.frameMetadataListener = null;
    player.listenerSlot = null;
    player.frameMetadataEnabled = false;
  }

  /**
   * Stale tokens are ignored. For the current catch-up, it is cancelled, and the rebuild gate is
   * reopened when ReceiverSupport.isRebuildGateCurrent accepts the gate token and source
   * generation.
   */
  public void onCatchupContextChanged(long token, long sourceGeneration) {
    if (token != owner.activeCatchupToken) {
      return;
    }
    owner.statsHandler.cancelMediaPeriodCatchup("context-changed", false);
    synchronized (owner.lock) {
      if (ReceiverSupport.isRebuildGateCurrent(owner.rebuildGateToken, sourceGeneration,
          owner.rebuildGateSourceGeneration)) {
        owner.openRebuildGate();
      }
    }
  }

  /**
   * Records the generation of a newly started media source and clears any pending media-period
   * recovery. For protocol 2 RTSP with the gate enabled and transport mode 2, it closes the
   * rebuild gate and ties it to this generation. Otherwise it reopens a gate that is still closed.
   */
  public void onMediaSourceStarted(long mediaSourceGeneration) {
    boolean gateClosed;
    synchronized (owner.lock) {
      LegacyExoPlayer player = owner;
      player.mediaSourceGeneration = mediaSourceGeneration;
      gateClosed = false;
      player.mediaPeriodRecoveryPending = false;
      player.mediaPeriodRecoveryGeneration = -1L;
      int protocol = player.protocol;
      boolean rtsp = player.isRtsp;
      boolean gateEnabled = player.mediaPeriodGateEnabled;
      int mode = LegacyMediaUtils.resolveTransportMode(protocol, player.sourceKind);
      if (protocol == 2 && rtsp && gateEnabled && mode == 2) {
        player.rebuildGateClosed = true;
        // The gate sequence is incremented and the new value becomes the gate token.
        player.rebuildGateToken = player.rebuildGateSequence += 1L;
        player.rebuildGateSourceGeneration = mediaSourceGeneration;
        player.rebuildGateReleased = false;
        player.onRebuildGateClosed();
        // The timing rings are cleared so that sample times from the previous source are not
        // matched to RTP timestamps of the new one.
        player.sampleRingIndex = 0;
        Arrays.fill(player.sampleTimeRing, 0L);
        Arrays.fill(player.rtpTimestampRing, 0L);
        gateClosed = true;
      } else if (player.rebuildGateClosed) {
        player.openRebuildGate();
      }
    }
    if (gateClosed) {
      owner.log("rtsp media-period-rebuild-gate closed reason=media-source-startup mediaSourceGeneration="
          + mediaSourceGeneration);
    }
  }

  /**
   * Copies the reorder-queue statistics into the owner, adding the carried-over bases to each
   * counter. The method takes no lock itself, and the callers shown hold owner.lock.
   */
  public void updateQueueStats(Object stats, boolean force) {
    if (stats == null) {
      return;
    }
    LegacyExoPlayer player = owner;
    player.lastQueueStats = stats;
    player.rtspStatsActive = true;
    player.transportMode = ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, stats, "transportMode"));
    // The current depth is floored at 0, and the peak depth only rises.
    int depth = player.queueDepth = Math.max(0, LegacyPlayerUtils.readIntField(0, stats, "queueDepth"));
    player.maxQueueDepth = Math.max(player.maxQueueDepth, depth);
    player.sequenceGap = Math.max(0, LegacyPlayerUtils.readIntField(0, stats, "sequenceGap"));
    int droppedBase = player.droppedPacketBase;
    player.droppedPacketCount =
        Math.max(0, LegacyPlayerUtils.readIntField(0, stats, "droppedBeforeEnqueueCount")) + droppedBase;
    int duplicateBase = player.duplicatePacketBase;
    player.duplicatePacketCount =
        Math.max(0, LegacyPlayerUtils.readIntField(0, stats, "duplicatePacketCount")) + duplicateBase;
    // cumulative counters refresh on forced updates or every 256 received packets
    if (!force && (player.packetsReceived & 0xffL) != 0L) {
      return;
    }
    player.expectedPacketCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "expectedPacketCount")) + player.expectedPacketBase;
    player.receivedPacketCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "receivedPacketCount")) + player.receivedPacketBase;
    player.missingPacketCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "missingPacketCount")) + player.missingPacketBase;
    player.latePacketCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "latePacketCount")) + player.latePacketBase;
    player.gapEventCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "sequenceGapEventCount")) + player.gapEventBase;
    player.nackRequestCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "nackRequestCount")) + player.nackRequestBase;
    player.nackPacketCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "nackPacketCount")) + player.nackPacketBase;
    player.nackRetryCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "nackRetryCount")) + player.nackRetryBase;
    player.nackExpiredCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "nackExpiredCount")) + player.nackExpiredBase;
    player.nackTooLargeCount =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "nackTooLargeCount")) + player.nackTooLargeBase;
    long nackRecovered =
        Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "nackRecoveredCount")) + player.nackRecoveredBase;
    // The details of the last NACK recovery are refreshed only when the recovered total has grown
    // since the previous update.
    if (nackRecovered > player.nackRecoveredCount) {
      player.lastNackRecoveredPacketCount =
          Math.max(0, LegacyPlayerUtils.readIntField(0, stats, "lastNackRecoveredPacketCount"));
      player.lastNackRecoveryMs = Math.max(0L, LegacyPlayerUtils.readLongField(0L, stats, "lastNackRecoveryMs"));
      player.lastNackPid = Math.max(-1, LegacyPlayerUtils.readIntField(-1, stats, "lastNackPid"));
    }
    player.nackRecoveredCount = nackRecovered;
    player.maxGapSize = Math.max(player.maxGapSize, Math.max(0, LegacyPlayerUtils.readIntField(0, stats, "maxGapSize")));
    int gapExpected = LegacyPlayerUtils.readIntField(-1, stats, "lastGapExpectedSequence");
    int gapActual = LegacyPlayerUtils.readIntField(-1, stats, "lastGapActualSequence");
    // The last gap's sequences are kept until a stats object reports both as 0 or more.
    if (gapExpected >= 0 && gapActual >= 0) {
      player.lastGapExpectedSequence = gapExpected;
      player.lastGapActualSequence = gapActual;
    }
  }

  /**
   * Closes out one transport before another takes over. The last queue statistics are folded in,
   * each total becomes the base for the next transport, and per-transport flags, times and
   * first-frame state are cleared.
   */
  public void resetTransportStats(boolean statsActive, boolean resetPending) {
    synchronized (owner.lock) {
      LegacyExoPlayer player = owner;
      Object lastStats = player.lastQueueStats;
      if (lastStats != null) {
        // This forced update first pulls in the final totals of the old transport, so the bases
        // copied below are complete.
        player.statsHandler.updateQueueStats(lastStats, true);
      }
      // carry the totals of the previous transport over as bases
      player.droppedPacketBase = player.droppedPacketCount;
      // For example, 40 drops on the old transport become a base of 40. If the new transport then
      // reports 3, updateQueueStats shows 43.
      player.duplicatePacketBase = player.duplicatePacketCount;
      player.expectedPacketBase = player.expectedPacketCount;
      player.receivedPacketBase = player.receivedPacketCount;
      player.missingPacketBase = player.missingPacketCount;
      player.latePacketBase = player.latePacketCount;
      player.gapEventBase = player.gapEventCount;
      player.nackRequestBase = player.nackRequestCount;
      player.nackPacketBase = player.nackPacketCount;
      player.nackRetryBase = player.nackRetryCount;
      player.nackExpiredBase = player.nackExpiredCount;
      player.nackTooLargeBase = player.nackTooLargeCount;
      player.nackRecoveredBase = player.nackRecoveredCount;
      player.lastQueueStats = null;
      player.rtspStatsActive = statsActive;
      player.transportResetPending = resetPending;
      player.transportMode = "";
      player.transportReady = false;
      player.firstPacketArrivalMs = 0L;
      player.latestPacketArrivalMs = 0L;
      player.firstDecodableTrackId = -1;
      player.firstDecodableSeen = false;
      player.firstDecodableMs = 0L;
      player.firstDecodableMarker = 0L;
      player.queueDepth = 0;
      player.sequenceGap = 0;
      player.firstFrameRendered = false;
      player.firstFrameRenderedMs = 0L;
      player.bytesReceivedBase = player.bytesReceived;
      player.packetsReceivedBase = player.packetsReceived;
      player.playStartMs = 0L;
      player.recoveryHandler.resetPlaybackTimers();
    }
    // Pending transport timeouts are cancelled after the lock is released. The caller decides when
    // new ones are scheduled.
    owner.recoveryHandler.cancelTransportTimeouts();
  }

  /**
   * Registers proxy listeners on the player when the slot is still current. Each proxy carries the
   * listener generation, the slot and a kind number: 0 for the player listener, 1 for analytics, 2
   * for frame metadata.
   */
  public void attachListeners(LoadSlot slot, MediaType mediaType) {
    LegacyExoPlayer player = owner;
    if (player.exoPlayer != null && player.slotRegistry.isCurrent(slot)) {
      // Any earlier listeners are removed first, so the player does not hold two sets.
      detachListeners();
      long generation = player.listenerGeneration;
      Object listener = player.playerListener = Proxy.newProxyInstance(Player.Listener.class.getClassLoader(),
          new Class[]{Player.Listener.class}, new EventDispatchHandler(this, generation, slot, 0));
      LegacyPlayerUtils.invokeMethodWithArg(player.exoPlayer, "addListener", Player.Listener.class, listener);
      try {
        // The proxy implements FrameAnalyticsListener and is registered as an AnalyticsListener. A
        // failure here is logged, and playback continues without analytics.
        Object analytics = player.analyticsListener = (FrameAnalyticsListener) Proxy.newProxyInstance(
            AnalyticsListener.class.getClassLoader(),
            new Class[]{FrameAnalyticsListener.class}, new EventDispatchHandler(this, generation, slot, 1));
        LegacyPlayerUtils.invokeMethodWithArg(player.exoPlayer, "addAnalyticsListener", AnalyticsListener.class, analytics);
        player.log("exo analytics-listener configured=true");
      } catch (Throwable throwable) {
        player.analyticsListener = null;
        player.log("exo analytics-listener unsupported reason=".concat(LegacyPlayerUtils.describeError(throwable)));
      }
      // The frame-metadata listener is attached only when supportsFrameMetadata allows it for this
      // protocol, media type and config.
      if (LegacyPlayerUtils.supportsFrameMetadata(player.protocol, mediaType, player.frameMetadataConfig)) {
        try {
          Object frameListener = player.frameMetadataListener = Proxy.newProxyInstance(
              VideoFrameMetadataListener.class.getClassLoader(),
              new Class[]{VideoFrameMetadataListener.class}, new EventDispatchHandler(this, generation, slot, 2));
          LegacyPlayerUtils.invokeMethodWithArg(player.exoPlayer, "setVideoFrameMetadataListener",
              VideoFrameMetadataListener.class, frameListener);
          player.log("exo video-frame-metadata-listener configured=true");
        } catch (Throwable throwable) {
          player.frameMetadataListener = null;
          player.log("exo video-frame-metadata-listener unsupported reason="
              .concat(LegacyPlayerUtils.describeError(throwable)));
        }
      }
      // The enabled flag reflects whether the frame-metadata listener was actually attached.
      player.frameMetadataEnabled = player.frameMetadataListener != null;
      player.listenerSlot = slot;
    }
  }

  @Override
  public void logEvent(String message) {
    String safeMessage = "rtsp split-audio " + message;
    owner.log(safeMessage);
  }

  /**
   * Cancels any media-period catch-up and requests normal speed. The shouldSpeed argument is
   * passed on as the rebuild flag of cancelMediaPeriodCatchup, and every caller shown passes
   * false.
   */
  public void scheduleMediaPeriodRecovery(long backlogMs,
                                           String eventType,
                                           boolean shouldSpeed) {
    LegacyExoPlayer player = owner;
    player.statsHandler.cancelMediaPeriodCatchup(eventType, shouldSpeed);
    player.recoveryHandler.requestCatchupSpeed(backlogMs, eventType, false);
  }

  /**
   * Drops the catch-up tasks and token before removing their callbacks. Speed is reset and a log
   * written only when a catch-up was active. When rebuild is set, a media-period rebuild is
   * requested afterwards.
   */
  public void cancelMediaPeriodCatchup(String reason, boolean rebuild) {
    LegacyExoPlayer player = owner;
    HealthCheckTask check = player.healthCheckTask;
    CompletionCheckTask followUp = player.completionCheckTask;
    boolean wasActive = player.activeCatchupToken > 0L;
    player.healthCheckTask = null;
    player.completionCheckTask = null;
    player.activeCatchupToken = 0L;
    if (check != null) {
      owner.handler.removeCallbacks(check);
    }
    if (followUp != null) {
      owner.handler.removeCallbacks(followUp);
    }
    if (wasActive) {
      owner.recoveryHandler.requestCatchupSpeed(owner.backlogMs,
          "media-period-catchup-".concat(reason), false);
      owner.log("rtsp media-period-catchup cancelled reason=".concat(reason));
    }
    if (rebuild) {
      owner.requestMediaPeriodRebuild();
    }
  }

  /**
   * Cancels the posted rebuild-gate check. Bumping the generation under the lock makes any check
   * that is already running see itself as stale. The callback is removed after the lock is
   * released.
   */
  public void cancelRebuildGateCheck() {
    DeferredAction check;
    LegacyExoPlayer player;
    synchronized (owner.lock) {
      player = owner;
      check = player.rebuildGateCheck;
      player.rebuildGateCheck = null;
      player.rebuildGateCheckScheduled = false;
      player.activeRebuildGateCheckGeneration = player.rebuildGateCheckGeneration += 1L;
    }
    if (check != null) {
      player.handler.removeCallbacks(check);
    }
  }

  public void cancelTransportTimeouts() {
    LegacyExoPlayer player = owner;
    player.handler.removeCallbacks(player.firstPacketTimeout);
    player.handler.removeCallbacks(player.transportReadyTimeout);
  }

  /**
   * Ignored for a stale token. For the current catch-up, it cancels the catch-up and falls back to
   * a full session rebuild.
   */
  public void onCatchupUnhealthy(long token, long backlogMs, long renderedFrames,
                                 long lastFrameAgeMs, String reason) {
    if (token != owner.activeCatchupToken) {
      return;
    }
    owner.statsHandler.cancelMediaPeriodCatchup(reason, false);
    owner.log("rtsp media-period-catchup unhealthy reason=" + reason + " backlogMs=" + backlogMs
        + " renderedFrames=" + Math.max(0L, renderedFrames) + " lastFrameAgeMs=" + lastFrameAgeMs
        + " action=rebuild");
    owner.recoveryHandler.rebuildSessionForBacklog(backlogMs, "media-period-catchup-".concat(reason));
  }

  /**
   * Routes RTSP callbacks by name. Arguments are read by position, and a missing position yields
   * null.
   */
  public void handleRtspCallback(String callbackName, Object[] args) {
    boolean transportReady = "onTransportReady".equals(callbackName);
    int mode = 0;
    if (transportReady) {
      Object trackArg = LegacyPlayerUtils.getOrNull(0, args);
      // A non-numeric track or mode argument leaves 0.
      int trackId = trackArg instanceof Number ? ((Number) trackArg).intValue() : 0;
      Object modeArg = LegacyPlayerUtils.getOrNull(1, args);
      if (modeArg instanceof Number) {
        mode = ((Number) modeArg).intValue();
      }
      Object transportArg = LegacyPlayerUtils.getOrNull(2, args);
      String transport = transportArg == null ? "" : String.valueOf(transportArg);
      synchronized (owner.lock) {
        owner.rtspStatsActive = true;
        owner.transportMode = ReceiverSupport.transportName(mode);
        owner.transportReady = true;
      }
      owner.log("rtsp transport-ready track=" + trackId + " mode=" + ReceiverSupport.transportName(mode)
          + " transport=" + transport);
      // Once the transport is ready, the ready timeout is removed. Rescheduling then posts the
      // first-packet timeout, because transportReady is now true.
      owner.handler.removeCallbacks(owner.transportReadyTimeout);
      owner.recoveryHandler.scheduleTransportTimeouts();
    } else if ("onTransportFallback".equals(callbackName)) {
      owner.statsHandler.logTransportFallback(LegacyPlayerUtils.getOrNull(0, args));
    } else if ("onFirstRtpPacketReceived".equals(callbackName)) {
      Object packet = LegacyPlayerUtils.getOrNull(0, args);
      // The flags are set before the timeouts are cancelled. The grace flag is cleared so that a
      // later first-packet failure gets a new grace period.
      owner.firstPacketSeen = true;
      owner.latePacketGraceUsed = false;
      owner.recoveryHandler.cancelTransportTimeouts();
      synchronized (owner.lock) {
        owner.rtspStatsActive = true;
        owner.transportMode = ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, packet, "transportMode"));
        owner.firstPacketArrivalMs = LegacyPlayerUtils.readLongField(0L, packet, "arrivalElapsedRealtimeMs");
        owner.latestPacketArrivalMs = LegacyPlayerUtils.readLongField(0L, packet, "arrivalElapsedRealtimeMs");
      }
      owner.log("rtsp first-rtp track=" + LegacyPlayerUtils.readIntField(0, packet, "trackId")
          + " seq=" + LegacyPlayerUtils.readIntField(0, packet, "sequenceNumber")
          + " mode=" + ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, packet, "transportMode")));
    } else if ("onFirstDecodableVideoAccessUnitReady".equals(callbackName)) {
      owner.statsHandler.onFirstDecodableAccessUnit(LegacyPlayerUtils.getOrNull(0, args));
    } else if ("onH264AccessUnitReady".equals(callbackName)) {
      owner.statsHandler.recordAccessUnitReady(LegacyPlayerUtils.getOrNull(0, args));
    } else if ("onRtspSampleRead".equals(callbackName)) {
      owner.statsHandler.recordSampleRead(LegacyPlayerUtils.getOrNull(0, args));
    } else if ("onRtspDecoderInputQueued".equals(callbackName)) {
      owner.statsHandler.recordDecoderInputQueued(LegacyPlayerUtils.getOrNull(0, args));
    } else if ("onRtcpSenderReport".equals(callbackName)) {
      owner.statsHandler.recordRtcpSenderReport(LegacyPlayerUtils.getOrNull(0, args));
    } else if ("onH264AccessUnitCorrupted".equals(callbackName)) {
      owner.statsHandler.logH264Recovery(LegacyPlayerUtils.getOrNull(0, args), "access-unit-corrupted");
    } else if ("onH264WaitForIdrStarted".equals(callbackName)) {
      owner.statsHandler.logH264Recovery(LegacyPlayerUtils.getOrNull(0, args), "wait-idr-started");
    } else if ("onH264AccessUnitDroppedUntilIdr".equals(callbackName)) {
      owner.statsHandler.logH264Recovery(LegacyPlayerUtils.getOrNull(0, args), "dropped-until-idr");
    } else if ("onH264WaitForIdrTimedOut".equals(callbackName)) {
      owner.statsHandler.logH264Recovery(LegacyPlayerUtils.getOrNull(0, args), "wait-idr-timeout");
    } else if ("onH264WaitForIdrEnded".equals(callbackName)) {
      owner.statsHandler.logH264Recovery(LegacyPlayerUtils.getOrNull(0, args), "wait-idr-ended");
    } else if ("onRtpPacketDropped".equals(callbackName)) {
      Object packet = LegacyPlayerUtils.getOrNull(0, args);
      Object queueStats = LegacyPlayerUtils.getOrNull(1, args);
      // The drop count and the forced stats update happen under the lock, because updateQueueStats
      // takes no lock itself.
      synchronized (owner.lock) {
        owner.packetDropCount += 1L;
        owner.statsHandler.updateQueueStats(queueStats, true);
      }
      if (owner.shouldLogPacketEvent(SystemClock.elapsedRealtime())) {
        owner.log("rtsp packet-dropped track=" + LegacyPlayerUtils.readIntField(0, packet, "trackId")
            + " seq=" + LegacyPlayerUtils.readIntField(0, packet, "sequenceNumber")
            + " queueDepth=" + LegacyPlayerUtils.readIntField(0, queueStats, "queueDepth")
            + " gap=" + LegacyPlayerUtils.readIntField(0, queueStats, "sequenceGap"));
      }
    } else if ("onRtpReorderingQueueReset".equals(callbackName)) {
      Object queueStats = LegacyPlayerUtils.getOrNull(0, args);
      synchronized (owner.lock) {
        owner.queueResetCount += 1L;
        owner.statsHandler.updateQueueStats(queueStats, true);
      }
      if (owner.shouldLogPacketEvent(SystemClock.elapsedRealtime())) {
        owner.log("rtsp queue-reset track=" + LegacyPlayerUtils.readIntField(0, queueStats, "trackId")
            + " queueDepth=" + LegacyPlayerUtils.readIntField(0, queueStats, "queueDepth")
            + " gap=" + LegacyPlayerUtils.readIntField(0, queueStats, "sequenceGap"));
      }
    } else if ("onRtspBacklogQueueReset".equals(callbackName)) {
      owner.statsHandler.logBacklogQueueReset(LegacyPlayerUtils.getOrNull(0, args));
    } else if ("onRtspMediaPeriodRecoveryRequired".equals(callbackName)) {
      owner.statsHandler.handleMediaPeriodRecovery(LegacyPlayerUtils.getOrNull(0, args));
    } else if (!"onRtcpFeedbackThrottled".equals(callbackName)) {
      if ("onRtcpPliSent".equals(callbackName)) {
        LegacyExoPlayer player;
        synchronized (owner.lock) {
          player = owner;
          player.pliSentCount += 1L;
        }
        // The pli-sent and fir-sent types match none of the counter branches in
        // recordRtcpFeedback, so that call only updates the feedback details and log.
        player.statsHandler.recordRtcpFeedback(LegacyPlayerUtils.getOrNull(0, args), "pli-sent", null);
      } else if ("onRtcpFirSent".equals(callbackName)) {
        LegacyExoPlayer player;
        synchronized (owner.lock) {
          player = owner;
          player.firSentCount += 1L;
        }
        player.statsHandler.recordRtcpFeedback(LegacyPlayerUtils.getOrNull(0, args), "fir-sent", null);
      }
    }
  }

  /**
   * Maps the four feedback callbacks to recordRtcpFeedback types. Any other name is ignored.
   */
  public void handleRtcpFeedbackCallback(String callbackName, Object[] args) {
    boolean requested = "onRtcpFeedbackRequested".equals(callbackName);
    LegacyExoPlayer player = owner;
    if (requested) {
      player.statsHandler.recordRtcpFeedback(LegacyPlayerUtils.getOrNull(0, args), "requested", null);
    } else if ("onRtcpFeedbackThrottled".equals(callbackName)) {
      player.statsHandler.recordRtcpFeedback(LegacyPlayerUtils.getOrNull(0, args), "throttled", null);
    } else if ("onRtcpFeedbackSent".equals(callbackName)) {
      player.statsHandler.recordRtcpFeedback(LegacyPlayerUtils.getOrNull(0, args), "sent", null);
    } else if ("onRtcpFeedbackSendFailed".equals(callbackName)) {
      ClockSync stats = player.statsHandler;
      Object event = LegacyPlayerUtils.getOrNull(0, args);
      Object error = LegacyPlayerUtils.getOrNull(1, args);
      // A second argument that is not a Throwable is passed as null, and the event's detail field
      // is then used instead.
      stats.recordRtcpFeedback(event, "send-failed", error instanceof Throwable ? (Throwable) error : null);
    }
  }

  /**
   * True only when the generation is positive and equals the active catch-up token. The session
   * must be protocol 2 RTSP with the same source object (compared by reference) and the same URI,
   * playback wanted and not failed.
   */
  public boolean isCurrentSource(long mediaGeneration, Object waitHandle,
                                 String waitTimeout) {
    boolean currentSource;
    LegacyExoPlayer player = owner;
    if (mediaGeneration > 0 &&
        mediaGeneration == player.activeCatchupToken &&
        player.isRtsp && player.protocol == 2 &&
        player.rtspSource == waitHandle &&
        player.uri.equals(waitTimeout) &&
        player.wantsPlay && !player.failed) {
      currentSource = true;
    } else {
      currentSource = false;
    }
    return currentSource;
  }

  /**
   * Moves any of seven stalled recovery states to recovered and clears the IDR retry tracking. It
   * returns whether a change was made. Other states are left alone, and the caller shown holds
   * owner.lock.
   */
  public boolean markRecoveredIfStalled() {
    LegacyExoPlayer player = owner;
    String state = player.recoveryState;
    if ("source_unreachable".equals(state) ||
        "no_packet_timeout".equals(state) ||
        "rebuild_session".equals(state) ||
        "rebuild_required".equals(state) ||
        "drop_until_idr".equals(state) ||
        "wait_idr_timeout".equals(state) ||
        "access_unit_corrupted".equals(state)) {
      player.recoveryState = "recovered";
      player.recoveryReason = "complete-idr";
      player.recoveryInProgress = false;
      player.recoveredCount += 1;
      player.backlogSinceMs = 0;
      player.idrRequestCount = 0;
      player.idrRetrySinceMs = 0;
      player.idrRetryCount = 0;
      player.lastRecoveryActionMs = SystemClock.elapsedRealtime();
      return true;
    }
    return false;
  }

  /**
   * Measures the RTSP backlog and escalates by threshold. Below 500 ms it clears. From 500 to 799
   * ms it warns. At 800 ms or more it requests an external IDR and later rebuilds the session.
   * Speed catch-up is adjusted along the way.
   */
  public void checkBacklog(String gapMs) {
    // Off the handler thread, only one DispatchTask (code 23) is posted. While backlogCheckPosted
    // is set, further off-thread calls post nothing.
    if (Looper.myLooper() != owner.handler.getLooper()) {
      boolean shouldPost = false;
      synchronized (owner.lock) {
        if (!owner.backlogCheckPosted) {
          owner.backlogCheckPosted = true;
          shouldPost = true;
        }
      }
      if (shouldPost) {
        owner.handler.post(new DispatchTask(this, gapMs, 23));
      }
      return;
    }
    int protocol = owner.protocol;
    boolean rtsp = owner.isRtsp;
    boolean wantsPlay = owner.wantsPlay;
    boolean failed = owner.failed;
    boolean hasSource = owner.rtspSource != null;
    if (protocol == 2 && rtsp && wantsPlay && !failed && hasSource) {
      BufferPolicy bufferPolicy = owner.bufferPolicy;
      // Video-only policies (streamCount 3) are measured against their own buffer limits in
      // checkVideoLatency.
      if (bufferPolicy != null && bufferPolicy.streamCount == 3) {
        owner.recoveryHandler.checkVideoLatency(gapMs);
        return;
      }
      if (bufferPolicy != null && bufferPolicy.streamCount != 3) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long backlogMs;
        long queuedMs;
        int burstWindowMs;
        long burstCount;
        synchronized (owner.lock) {
          LegacyExoPlayer player = owner;
          backlogMs = ReceiverSupport.maxOfNonNegative(player.mediaPeriodAheadMs, player.assemblyLatencyMs,
              player.sampleQueueAheadMs);
          player.backlogMs = backlogMs;
          boolean catchupActive = player.catchupActive;
          long lastSpeedChangeMs = player.catchupChangedMs;
          // Sample-read checks apply hysteresis. Catch-up turns on at 500 ms and stays on while
          // above 250 ms, so a backlog of 300 ms keeps it on and 200 ms turns it off. Other
          // sources can only turn it on.
          if ("sample-read".equals(gapMs)) {
            // hold the current speed for 5 s after a change
            if (lastSpeedChangeMs <= 0 || elapsedRealtime - lastSpeedChangeMs >= 5000L) {
              catchupActive = catchupActive ? backlogMs > 250L : backlogMs >= 500L;
            }
          } else {
            catchupActive = catchupActive || backlogMs >= 500L;
          }
          // The speed is requested even when catch-up stays on, so it can rise from 1.02 to 1.08
          // as the backlog grows. This call runs with owner.lock held.
          if (catchupActive != player.catchupActive || catchupActive) {
            player.recoveryHandler.requestCatchupSpeed(backlogMs, gapMs, catchupActive);
          }
          if (backlogMs < 500L) {
            boolean inRecovery = player.recoveryInProgress;
            // A backlog that was being tracked counts as cleared only when no IDR recovery is in
            // progress. An empty state becomes normal.
            if (!inRecovery && player.backlogSinceMs > 0) {
              player.recoveryState = "recovered";
              player.recoveryReason = "backlog-cleared:".concat(gapMs);
              player.recoveredCount += 1;
              player.backlogSinceMs = 0;
              player.idrRequestCount = 0;
            } else if (!inRecovery && player.recoveryState.length() == 0) {
              player.recoveryState = "normal";
            }
            return;
          }
          if (backlogMs < 800L) {
            if (!player.recoveryInProgress) {
              player.recoveryState = "warn_backlog";
              player.recoveryReason = "backlog-warn:".concat(gapMs);
              player.lastRecoveryEventMs = elapsedRealtime;
            }
            return;
          }
          // At 800 ms or more the backlog start is stamped once. It stays until a clear, a
          // recovery or a rebuild resets it.
          if (player.backlogSinceMs <= 0) {
            player.backlogSinceMs = elapsedRealtime;
          }
          player.lastRecoveryEventMs = elapsedRealtime;
          queuedMs = player.backlogSinceMs;
          burstWindowMs = player.idrRequestCount;
          burstCount = player.lastRecoveryActionMs;
        }
        // Example: a backlog of 900 ms first seen at 0 ms requests one IDR, then another 1000 ms
        // after the last action. Once two have been sent, the backlog has lasted at least 1500 ms
        // and 5000 ms have passed since the last action, the session is rebuilt.
        if (owner.uri.length() > 0 && queuedMs > 0 && elapsedRealtime - queuedMs >= 1500L
            && burstWindowMs >= 2 && elapsedRealtime - burstCount >= 5000L) {
          // A running speed catch-up defers the rebuild while the backlog is under 1500 ms.
          if (owner.catchupActive && backlogMs < 1500L) {
            return;
          }
          owner.recoveryHandler.rebuildSessionForBacklog(backlogMs, gapMs);
          return;
        }
        if (burstWindowMs < 2 && elapsedRealtime - burstCount >= 1000L) {
          owner.recoveryHandler.requestExternalIdr(backlogMs, gapMs);
        }
      }
    }
  }

  /**
   * Adjusts catch-up speed from media-clock lag. It runs on the handler looper and reposts itself
   * as a CallbackTask of kind 15 otherwise. Video-only and missing policies are skipped, as are
   * sessions whose media clock is not tracked or not ready.
   */
  public void checkMediaClockLag() {
    if (Looper.myLooper() != this.owner.handler.getLooper()) {
      this.owner.handler.post(new CallbackTask(15, this));
      return;
    }
    BufferPolicy policy = this.owner.bufferPolicy;
    if (policy == null || policy.streamCount == 3) {
      return;
    }
    long nowMs = SystemClock.elapsedRealtime();
    boolean shouldSpeed;
    boolean catchupActive;
    long lagMs;
    LegacyExoPlayer player;
    synchronized (this.owner.lock) {
      player = this.owner;
      if (!player.mediaClockTracking || !player.mediaClockReady) {
        return;
      }
      MediaClockLagTracker tracker = player.mediaClockLag;
      long observedLagMs = tracker.observedMs;
      lagMs = tracker.lagMs;
      long renderDelayMs = player.renderDelayMs;
      long backlogMs = ReceiverSupport.maxOfNonNegative(player.mediaPeriodAheadMs, player.assemblyLatencyMs,
          player.sampleQueueAheadMs);
      catchupActive = player.catchupActive;
      long lastSpeedChangeMs = player.catchupChangedMs;
      // A known render delay of 500 ms or more, or a speed change in the last 5 s, freezes the
      // current state.
      if (renderDelayMs != C.TIME_UNSET && renderDelayMs >= 500L
          || lastSpeedChangeMs > 0L && nowMs - lastSpeedChangeMs < 5000L) {
        shouldSpeed = catchupActive;
      } else {
        // When already on, catch-up continues while lag exceeds 80 ms or the backlog exceeds 250
        // ms. When off, it starts only after 10 000 ms of observed lag with a current lag of at
        // least 250 ms.
        shouldSpeed = catchupActive ?
            (lagMs > 80L || backlogMs > 250L) :
            (observedLagMs >= 10000L && lagMs >= 250L);
      }
    }
    // This path sets 1.02 directly through applyPlaybackSpeed rather than requestCatchupSpeed.
    if (shouldSpeed != catchupActive || shouldSpeed) {
      player.recoveryHandler.applyPlaybackSpeed(shouldSpeed,
          "media-clock-lag", lagMs,
          1.02F);
    }
  }

  /**
   * Enforces the latency budget of a video-only buffer policy using its prefillMs and maxBufferMs.
   * Example with prefill 300 and max 1200: a backlog of 250 ms clears and 800 ms warns. A backlog
   * of 1300 ms held for 1000 ms or more triggers a rebuild, provided 10 000 ms have passed since
   * the last action.
   */
  public void checkVideoLatency(String gapMs) {
    long elapsedRealtime = SystemClock.elapsedRealtime();
    long backlogMs;
    long queuedMs;
    long lastActionMs;
    LegacyExoPlayer player;
    synchronized (owner.lock) {
      player = owner;
      BufferPolicy policy = player.bufferPolicy;
      backlogMs = ReceiverSupport.maxOfNonNegative(player.mediaPeriodAheadMs, player.assemblyLatencyMs,
          player.sampleQueueAheadMs);
      player.backlogMs = backlogMs;
      queuedMs = player.backlogSinceMs;
      boolean videoOnly = policy != null &&
          policy.streamCount == 3;
      // The backlog start is kept only while a video-only policy is over its maximum. Any other
      // case resets it to 0, restarting the 1000 ms persistence count.
      if (videoOnly && backlogMs >= policy.maxBufferMs) {
        if (queuedMs <= 0) {
          queuedMs = elapsedRealtime;
        }
      } else {
        queuedMs = 0;
      }
      player.backlogSinceMs = queuedMs;
      if (backlogMs < policy.prefillMs) {
        // Dropping below prefill turns warn_backlog, rebuild_required and rebuild_session into
        // recovered. An earlier recovered becomes normal.
        if (!"warn_backlog".equals(player.recoveryState) &&
            !"rebuild_required".equals(player.recoveryState) &&
            !"rebuild_session".equals(player.recoveryState)) {
          if ("recovered".equals(player.recoveryState)) {
            player.recoveryState = "normal";
            player.recoveryReason = "";
          }
        } else {
          player.recoveryState = "recovered";
          player.recoveryReason = "video-backlog-cleared:".concat(gapMs);
          player.recoveredCount += 1;
        }
        return;
      }
      lastActionMs = player.lastRecoveryActionMs;
      if (backlogMs < policy.maxBufferMs) {
        player.recoveryState = "warn_backlog";
        player.recoveryReason = "video-continuity-pressure:".concat(gapMs);
        player.lastRecoveryEventMs = elapsedRealtime;
        return;
      }
      player.recoveryState = "rebuild_required";
      player.recoveryReason = "video-latency-budget-exceeded:".concat(gapMs);
      player.lastRecoveryEventMs = elapsedRealtime;
    }
    BufferPolicy policy = player.bufferPolicy;
    // The rebuild decision is made after the lock is released, from the values captured under it.
    // A last action time of 0 or less counts as no earlier action.
    if (policy != null && policy.streamCount == 3 && backlogMs >= policy.maxBufferMs && queuedMs > 0
        && elapsedRealtime - queuedMs >= 1000L
        && (lastActionMs <= 0 || elapsedRealtime - lastActionMs >= 10000L)) {
      player.recoveryHandler.rebuildSessionForBacklog(backlogMs, "video-latency-budget");
    }
  }

  /**
   * Rebuilds the RTSP session to shed a persistent backlog. It cancels catch-up, records the
   * rebuild, resets the backlog and IDR tracking, and then reloads the player.
   */
  public void rebuildSessionForBacklog(long backlogMs, String source) {
    if (!owner.isRtsp || !owner.wantsPlay ||
        owner.uri.length() == 0) {
      return;
    }
    owner.statsHandler.scheduleMediaPeriodRecovery(backlogMs,
        "session-rebuild", false);
    synchronized (owner.lock) {
      owner.recoveryState = "rebuild_session";
      owner.recoveryReason = "backlog-persistent:" +
          source;
      owner.backlogMs = backlogMs;
      owner.lastRecoveryActionMs = SystemClock.elapsedRealtime();
      owner.sessionRebuildCount += 1;
      owner.backlogSinceMs = 0;
      owner.idrRequestCount = 0;
      owner.recoveryInProgress = false;
    }
    owner.log("rtsp latency-recovery rebuild source=" + source +
                           " backlogMs=" + backlogMs + " uri=" +
                           owner.uri);
    try {
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "stop");
      Uri targetUri = Uri.parse(owner.uri);
      Object loadControl = owner.mediaItemFactory.buildMediaItem(targetUri);
      Object mediaSource = owner.buildMediaSource(loadControl, false);
      // This rebuild sets the source through applyMediaSource, which resets the position when the
      // player supports it.
      owner.recoveryHandler.applyMediaSource(mediaSource);
      owner.attachSurface(owner.surface,
          "rtsp latency recovery");
      owner.firstPacketSeen = false;
      owner.noPacketRebuildActive = false;
      owner.playStartMs = SystemClock.elapsedRealtime();
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "prepare");
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "play");
      owner.startPositionUpdates();
      owner.startDiagnostics();
      owner.recoveryHandler.scheduleTransportTimeouts();
    } catch (Throwable throwable) {
      owner.failed = true;
      owner.log("rtsp latency-recovery rebuild failed source=" + source +
                             " message=" +
                             LegacyPlayerUtils.describeError(throwable));
      owner.reportError(LegacyMediaUtils.toPlaybackError(throwable));
    }
  }

  /**
   * Rebuilds after no packet has arrived for too long. The three arguments are only stored or
   * logged, as ageMs, timeoutMs and packets.
   */
  public void rebuildAfterNoPacketTimeout(long backlogMs,
                                           long queuedMs,
                                           long lastDequeuedMs) {
    if (!owner.isRtsp || !owner.wantsPlay ||
        owner.uri.length() == 0) {
      return;
    }
    owner.statsHandler.scheduleMediaPeriodRecovery(backlogMs,
        "no-packet-rebuild", false);
    // The pending rebuild-gate check is cancelled so that it cannot act on the source being
    // replaced.
    owner.recoveryHandler.cancelRebuildGateCheck();
    // This path marks a no-packet rebuild as active, while the other rebuild paths clear the same
    // flag.
    owner.noPacketRebuildActive = true;
    synchronized (owner.lock) {
      owner.recoveryState = "no_packet_timeout";
      owner.recoveryReason = "no-packet-timeout";
      owner.backlogMs = backlogMs;
      owner.lastRecoveryEventMs = SystemClock.elapsedRealtime();
      owner.lastRecoveryActionMs = owner.lastRecoveryEventMs;
      owner.sessionRebuildCount += 1;
      owner.backlogSinceMs = 0;
      owner.idrRequestCount = 0;
      owner.idrRetrySinceMs = 0;
      owner.idrRetryCount = 0;
      owner.recoveryInProgress = false;
    }
    owner.log("rtsp no-packet-timeout rebuild ageMs=" +
                           backlogMs + " timeoutMs=" +
                           queuedMs + " packets=" +
                           lastDequeuedMs + " uri=" +
                           owner.uri);
    try {
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "stop");
      Uri targetUri = Uri.parse(owner.uri);
      Object loadControl = owner.mediaItemFactory.buildMediaItem(targetUri);
      Object mediaSource = owner.buildMediaSource(loadControl, false);
      owner.setMediaSource(0L, mediaSource);
      owner.attachSurface(owner.surface,
          "rtsp no-packet recovery");
      owner.firstPacketSeen = false;
      owner.playStartMs = SystemClock.elapsedRealtime();
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "prepare");
      LegacyPlayerUtils.invokeNoArgMethod(owner.exoPlayer, "play");
      owner.startPositionUpdates();
      owner.startDiagnostics();
      owner.recoveryHandler.scheduleTransportTimeouts();
    } catch (Throwable throwable) {
      owner.failed = true;
      synchronized (owner.lock) {
        owner.recoveryState = "source_unreachable";
        owner.recoveryReason = "no-packet-rebuild-failed:".concat(
            LegacyPlayerUtils.describeError(throwable));
      }
      owner.log("rtsp no-packet-timeout rebuild failed ageMs=" + backlogMs +
                             " message=" +
                             LegacyPlayerUtils.describeError(throwable));
      owner.reportError(LegacyMediaUtils.toPlaybackError(throwable));
    }
  }


  /**
   * Counts requested, sent, throttled and send-failed feedback. Any other type updates only the
   * details. The feedback type code maps 1 to pli and 2 to fir, and anything else to unknown.
   */
  public void recordRtcpFeedback(Object event, String eventType,
                                 Throwable throwable) {
    synchronized (owner.lock) {
      owner.rtspStatsActive = true;
      if ("requested".equals(eventType)) {
        owner.feedbackRequestedCount += 1;
      } else if ("sent".equals(eventType)) {
        owner.feedbackSentCount += 1;
      } else if ("throttled".equals(eventType)) {
        owner.feedbackThrottledCount += 1;
      } else if ("send-failed".equals(eventType)) {
        owner.feedbackFailedCount += 1;
      }
      owner.feedbackTrackId = LegacyPlayerUtils.readIntField(0, event, "trackId");
      int packetType =
          LegacyPlayerUtils.readIntField(0, event, "feedbackType");
      owner.feedbackType = packetType == 1 ? "pli" :
             (packetType == 2 ? "fir" :
            "unknown");
      owner.feedbackReason = ReceiverSupport.reasonName(LegacyPlayerUtils.readIntField(0, event, "reason"));
      owner.feedbackTransport = ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, event, "transportMode"));
      // A passed Throwable replaces the event's detail text with the error description.
      owner.feedbackDetail = throwable == null ?
          LegacyPlayerUtils.readStringField(event, "detail") : LegacyPlayerUtils.describeError(throwable);
    }
    // Send failures are always logged. Other feedback is rate-limited by shouldLogFeedback.
    if ("send-failed".equals(eventType) || owner.shouldLogFeedback(SystemClock.elapsedRealtime())) {
      owner.log("rtsp feedback-" + eventType + " track=" +
                             LegacyPlayerUtils.readIntField(0, event, "trackId") +
                             " type=" +
                             (LegacyPlayerUtils.readIntField(0, event,
                                 "feedbackType") ==
                                 1 ?
                                 "pli" : (LegacyPlayerUtils.readIntField(0,
                                     event, "feedbackType") ==
                                     2 ?
                                     "fir" : "unknown")) +
                             " reason=" +
                             ReceiverSupport.reasonName(LegacyPlayerUtils.readIntField(0, event, "reason"))
                             +
                             " mode=" +
                             ReceiverSupport.transportName(LegacyPlayerUtils.readIntField(0, event, "transportMode"))
                             +
                             " detail=" + (throwable == null ?
                                 LegacyPlayerUtils.readStringField(event, "detail") :
                                     LegacyPlayerUtils.describeError(throwable)));
    }
  }

  /**
   * Records the first decodable video access unit, which is typically an IDR with SPS and PPS. It
   * sets the first-decodable latency once, ends a stalled recovery when the unit is an IDR,
   * schedules the catch-up check, and posts a decoder task for the current ready slot.
   */
  public void onFirstDecodableAccessUnit(Object accessUnit) {
    LoadSlot slot = owner.slotRegistry.currentReady();
    CodecFactory decoderFactory = null;
    if (slot != null) {
      // The codec factory is built before the RTSP check. It is used only when the method gets
      // past that check.
      decoderFactory = new CodecFactory(slot, null, false);
    }
    if (!owner.isRtsp || accessUnit == null) {
      return;
    }
    long nowMs = SystemClock.elapsedRealtime();
    boolean markRecovered = false;
    synchronized (owner.lock) {
      owner.rtspStatsActive = true;
      owner.firstDecodableCount += 1;
      owner.lastFirstDecodableMs = nowMs;
      owner.decodableTrackId = LegacyPlayerUtils.readIntField(0, accessUnit, "trackId");
      owner.firstDecodableTrackId = owner.decodableTrackId;
      owner.firstDecodableSeen = true;
      owner.firstDecodableMs = nowMs;
      if (owner.firstDecodableMarker == 0) {
        owner.firstDecodableMarker = 1;
      }
      owner.decodableRtpSequence =
          LegacyPlayerUtils.readIntField(0, accessUnit, "rtpSequenceNumber");
      owner.decodableRtpTimestamp =
          LegacyPlayerUtils.readLongField(0L, accessUnit, "rtpTimestamp");
      owner.decodableHasSps =
          LegacyPlayerUtils.readBooleanField(accessUnit, "hasSps");
      owner.decodableHasPps =
          LegacyPlayerUtils.readBooleanField(accessUnit, "hasPps");
      owner.decodableNalUnitType =
          LegacyPlayerUtils.readIntField(0, accessUnit, "nalUnitType");
      owner.decodableAccessUnitType =
          LegacyPlayerUtils.readStringField(accessUnit, "accessUnitType");
      long rtpLatency = LegacyPlayerUtils
          .readLongField(0L, accessUnit,
              "firstRtpPacketElapsedRealtimeMs");
      // The latency is set only once per reset, and only when the unit carries a positive
      // first-packet time. latencyMs starts as that raw value and keeps it if neither check below
      // accepts it.
      if (owner.firstDecodableLatencyMs <= 0 && rtpLatency > 0) {
        long latencyMs = rtpLatency;
        long rtpLatencyMs = owner.firstPacketArrivalMs;
        if (rtpLatency <= 0) {
          latencyMs = rtpLatencyMs > 0 ? Math.max(0L, nowMs - rtpLatencyMs) : 0L;
        } else {
          boolean converted = false;
          // Example: now 50 000, first arrival 49 000, unit time 49 020. The elapsed time is 1000
          // and the deviation is 20, which is within max(1000, 2000), so the latency is 980.
          if (rtpLatencyMs > 0) {
            long durationMs =
                Math.max(0L, nowMs - rtpLatencyMs);
            long deviationMs =
                Math.abs(rtpLatency - rtpLatencyMs);
            if (deviationMs <= Math.max(1000L,
                durationMs + 1000L)) {
              latencyMs = Math.max(0L, nowMs - rtpLatency);
              converted = true;
            }
          }
          // Without agreement with the arrival time, the unit's time is still accepted when it is
          // not in the future and is greater than half of now.
          if (!converted && rtpLatency <= nowMs &&
              rtpLatency > nowMs / 2L) {
            latencyMs = Math.max(0L, nowMs - rtpLatency);
          }
        }
        owner.firstDecodableLatencyMs = latencyMs;
      }
      // NAL unit type 5, or a type name containing idr in any case, counts as a complete IDR.
      if (owner.decodableNalUnitType == 5 ||
          (owner.decodableAccessUnitType != null &&
              owner.decodableAccessUnitType.toLowerCase(Locale.ROOT).contains(
                  "idr"))) {
        markRecovered = owner.statsHandler.markRecoveredIfStalled();
      }
    }
    owner.log("rtsp first-decodable-video-au track=" +
                           LegacyPlayerUtils.readIntField(0, accessUnit, "trackId") +
                           " seq=" +
                           LegacyPlayerUtils.readIntField(0, accessUnit, "rtpSequenceNumber") +
                           " type=" +
                           LegacyPlayerUtils.readStringField(accessUnit, "accessUnitType") +
                           " sps=" +
                           LegacyPlayerUtils.readBooleanField(accessUnit, "hasSps") +
                           " pps=" +
                           LegacyPlayerUtils.readBooleanField(accessUnit, "hasPps"));
    if (markRecovered) {
      owner.log("rtsp source-recovered reason=complete-idr");
    }
    // Every decodable unit reschedules the catch-up check. postDelayedRebuildGateCheck lets only
    // one check be pending.
    owner.recoveryHandler.scheduleCatchupCheck();
    CallbackTask callback = new CallbackTask(14, this);
    // The decoder task (kind 13, with a kind 14 callback) is posted only when a ready slot
    // existed.
    if (decoderFactory != null) {
      owner.postWithDecoder(new PlayerTaskRunnable(13, owner, decoderFactory, callback),
          decoderFactory);
    }
  }

  public void setSessionDetail(String detail) {
    if (!owner.isRtsp) {
      return;
    }
    synchronized (owner.lock) {
      long nowMs = SystemClock.elapsedRealtime();
      // A null detail is stored as an empty string.
      owner.sessionDetail = detail == null ? "" : detail;
      // The delay is measured once, from the first packet arrival, and only after a packet has
      // arrived.
      if (owner.sessionDetailDelayMs <= 0L) {
        long firstPacketMs = owner.firstPacketArrivalMs;
        if (firstPacketMs > 0L) {
          owner.sessionDetailDelayMs = Math.max(0L, nowMs - firstPacketMs);
        }
      }
    }
  }

  /** Stops the scheduled rebuild-gate check and both transport timeouts. */
  public void cancelScheduledChecks() {
    cancelRebuildGateCheck();
    cancelTransportTimeouts();
  }

  /** Removes a posted catch-up task that has not run yet. */
  public void cancelPendingCatchupTask() {
    // The field is cleared before the callback is removed, so the task is no longer referenced
    // even if it was never posted.
    Runnable task = owner.pendingCatchupTask;
    owner.pendingCatchupTask = null;
    if (task != null) {
      owner.handler.removeCallbacks(task);
    }
  }

  /** The media clock restarts with each play; the timers are reset under owner.lock. */
  public void resetSessionClock() {
    synchronized (owner.lock) {
      resetPlaybackTimers();
    }
  }

  /** First playing seen by the state poll: latency checks start from here for RTSP. */
  public void onFirstPlaying(String source) {
    owner.firstPlaying = true;
    owner.log("rtsp first-playing source=" + source + " rtsp=" + owner.isRtsp);
    if (owner.isRtsp) {
      scheduleCatchupCheck();
    }
  }

  /**
   * Builds the ExoPlayer media source for the slot's URI and hands it to the player. The prepared
   * item and source are kept so that a later rebuild of the same item can skip this step.
   */
  public void prepare(LoadSlot slot, MediaType mediaType) {
    Object mediaItem = owner.mediaItemFactory.buildMediaItem(Uri.parse(owner.uri));
    // Passing forceTcp lets a sticky TCP choice from an earlier fallback carry into this prepare.
    Object mediaSource = owner.buildMediaSource(mediaItem, owner.forceTcp);
    owner.setMediaSource(owner.startPositionMs, mediaSource);
    owner.preparedItem = slot;
    owner.preparedSource = mediaSource;
    owner.mediaType = mediaType;
    // The gate is handled with the owner's current media-source generation. This call closes or
    // reopens the rebuild gate for the new source.
    onMediaSourceStarted(owner.mediaSourceGeneration);
  }

  /** Records a switch of the RTSP transport, e.g. the fallback from UDP to TCP. */
  public void recordSwitch(long sessionId, String reason, boolean sticky) {
    // The destination is recorded as tcp whatever the arguments. sessionId and sticky appear only
    // in the log.
    synchronized (owner.lock) {
      owner.transportFallbackCount += 1;
      owner.fallbackFrom = owner.transportMode;
      owner.fallbackTo = "tcp";
      owner.fallbackReason = reason;
      owner.fallbackMs = SystemClock.elapsedRealtime();
    }
    owner.log("rtsp transport-switch session=" + sessionId + " reason=" + reason + " sticky=" + sticky);
  }
}
