/*
 * Holds static hooks, one for each RTSP diagnostic event: access units, H.264 recovery steps, RTP
 * packets and drops, reordering start, end and resets, RTCP feedback requests, sender reports,
 * backlog resets, decoder input, media period recovery, track activity, sample reads, transport
 * fallback and free-form messages. Every method has an empty body, so the listener is never
 * called, the arguments are not read, and calls have no effect.
 */
package app.cast.dispatch;

import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackRequest;
import com.google.android.exoplayer2.source.rtsp.RtcpSenderReportStats;
import com.google.android.exoplayer2.source.rtsp.RtpPacketStats;
import com.google.android.exoplayer2.source.rtsp.RtpReorderingStats;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryStats;
import com.google.android.exoplayer2.source.rtsp.RtspDecoderInputQueuedStats;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;
import com.google.android.exoplayer2.source.rtsp.RtspH264AccessUnitReadyStats;
import com.google.android.exoplayer2.source.rtsp.RtspH264AccessUnitStats;
import com.google.android.exoplayer2.source.rtsp.RtspH264RecoveryStats;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriodRecoveryStats;
import com.google.android.exoplayer2.source.rtsp.RtspRtpTrackActivityStats;
import com.google.android.exoplayer2.source.rtsp.RtspSampleReadStats;
import com.google.android.exoplayer2.source.rtsp.RtspTransportFallbackStats;

/**
 * Abstract with only static members, so it cannot be created with new and its methods are called
 * by class name.
 */
public abstract class RtspDiagnosticsUtil {
   public static void onAccessUnit(RtspDiagnosticsListener listener, RtspH264AccessUnitStats stats) {
   }

   public static void onRtpPacket(RtspDiagnosticsListener listener, RtpPacketStats stats) {
   }

   public static void onH264RecoveryAttempt(RtspDiagnosticsListener listener, RtspH264RecoveryStats stats) {
   }

   public static void onH264RecoveryDone(RtspDiagnosticsListener listener, RtspH264RecoveryStats stats) {
   }

   public static void onH264AccessUnitReady(RtspDiagnosticsListener listener, RtspH264AccessUnitReadyStats stats) {
   }

   public static void onH264RecoveryFailed(RtspDiagnosticsListener listener, RtspH264RecoveryStats stats) {
   }

   public static void onH264RecoverySkipped(RtspDiagnosticsListener listener, RtspH264RecoveryStats stats) {
   }

   public static void onH264RecoveryReset(RtspDiagnosticsListener listener, RtspH264RecoveryStats stats) {
   }

   /**
    * The exception is neither rethrown nor logged here.
    */
   public static void onFeedbackRequestError(RtspDiagnosticsListener listener, RtcpFeedbackRequest request, Exception e) {
   }

   public static void onFeedbackRequestSent(RtspDiagnosticsListener listener, RtcpFeedbackRequest request) {
   }

   public static void onFeedbackRequestStart(RtspDiagnosticsListener listener, RtcpFeedbackRequest request) {
   }

   public static void onFeedbackRequestEnd(RtspDiagnosticsListener listener, RtcpFeedbackRequest request) {
   }

   public static void onSenderReport(RtspDiagnosticsListener listener, RtcpSenderReportStats stats) {
   }

   /**
    * Takes both packet stats and a reordering snapshot; neither reaches the listener.
    */
   public static void onReorderingStart(RtspDiagnosticsListener listener, RtpPacketStats packetStats, RtpReorderingStats reorderingStats) {
   }

   public static void onReorderingEnd(RtspDiagnosticsListener listener, RtpPacketStats packetStats, RtpReorderingStats reorderingStats) {
   }

   public static void onRtpPacketDropped(RtspDiagnosticsListener listener, RtpPacketStats stats) {
   }

   public static void onReorderingQueueReset(RtspDiagnosticsListener listener, RtpReorderingStats stats) {
   }

   /**
    * The backlog stats carry queue size, dropped count and sequence numbers, but none are read
    * here.
    */
   public static void onBacklogQueueReset(RtspDiagnosticsListener listener, RtspBacklogRecoveryStats stats) {
   }

   public static void onDecoderInputQueued(RtspDiagnosticsListener listener, RtspDecoderInputQueuedStats stats) {
   }

   public static void onMediaPeriodRecovery(RtspDiagnosticsListener listener, RtspMediaPeriodRecoveryStats stats) {
   }

   public static void onRtpTrackActivity(RtspDiagnosticsListener listener, RtspRtpTrackActivityStats stats) {
   }

   public static void onSampleRead(RtspDiagnosticsListener listener, RtspSampleReadStats stats) {
   }

   public static void onTransportFallback(RtspDiagnosticsListener listener, RtspTransportFallbackStats stats) {
   }

   /**
    * what, extra and message are ignored like every other argument.
    */
   public static void onDiagnosticMessage(RtspDiagnosticsListener listener, int what, int extra, String message) {
   }
}
