package app.cast.dispatch;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod;

import java.io.IOException;

import loader.Loadable;
import receiver.support.ReceiverSupport;

/**
 * Loads one RTSP track: opens its data channel through the channel factory, hands the channel to
 * the track's feedback controller (RTCP goes back through it) and reads RTP packets until
 * cancelled. Packets pass through an RtpReorderingQueue, which NACKs gaps, and leave in sequence
 * order to the output.
 */
public final class RtspClient implements Loadable {
    /** Packets ahead of the expected one by this many or more ask for a keyframe. */
    public static final int REORDER_THRESHOLD = 64;
    /** A packet that arrives out of order waits this long for the ones before it. */
    public static final long REORDERING_WINDOW_MS = 30L;

    public final int trackId;
    public final TrackState requestInfo;
    public final MediaItemTransitionNotifier failureNotifier;
    public final RtspMediaPeriod.InternalListener loadCallbacks;
    public final BatchUploader output;
    public final Object dataChannelFactory;
    public final RtcpFeedbackController controller;
    public final RtcpFeedbackPolicy feedbackPolicy;
    public final RtspBacklogRecoveryPolicy backlogRecoveryPolicy;
    public final boolean lowLatencyRecovery;
    public volatile Attempt currentAttempt = new Attempt(null);
    public volatile boolean loadCancelled;

    public RtspClient(int trackId, TrackState requestInfo, MediaItemTransitionNotifier failureNotifier,
            RtspMediaPeriod.InternalListener loadCallbacks, BatchUploader output, Object dataChannelFactory, RtcpFeedbackController controller,
            RtcpFeedbackPolicy feedbackPolicy, RtspBacklogRecoveryPolicy backlogRecoveryPolicy,
            boolean lowLatencyRecovery) {
        this.trackId = trackId;
        this.requestInfo = requestInfo;
        this.failureNotifier = failureNotifier;
        this.loadCallbacks = loadCallbacks;
        this.output = output;
        this.dataChannelFactory = dataChannelFactory;
        this.controller = controller;
        this.feedbackPolicy = feedbackPolicy;
        this.backlogRecoveryPolicy = backlogRecoveryPolicy;
        this.lowLatencyRecovery = lowLatencyRecovery;
    }

    public void stop() {
        cancelLoad();
    }

    @Override
    public void cancelLoad() {
        loadCancelled = true;
    }

    @Override
    public void load() throws IOException {
        RtspSessionInfo channel = ((RtspSessionFactory) dataChannelFactory).create(trackId);
        Attempt attempt = new Attempt(channel);
        currentAttempt = attempt;
        controller.rtspChannel = channel;
        // Over UDP, feedback goes out on the track's own channel (mode 1); a channel interleaved on
        // the RTSP connection sends it on its interleaved RTCP channel (mode 2).
        controller.feedbackMode = channel.mediaTrack() == null ? 1 : 2;
        RtpReorderingQueue queue = new RtpReorderingQueue(trackId, 1, null, controller, REORDER_THRESHOLD,
                feedbackPolicy.canSendGenericNack(), backlogRecoveryPolicy, feedbackPolicy.canSendRtcpFeedback(),
                feedbackPolicy);
        byte[] buffer = new byte[65507];
        try {
            while (!loadCancelled) {
                synchronized (attempt.lock) {
                    if (attempt.cancelled) {
                        // A seek restarts ordering from the next packet.
                        attempt.cancelled = false;
                        queue.reset();
                    }
                }
                int length = channel.read(buffer.length, buffer);
                if (length <= 0) {
                    continue;
                }
                RtpPacketHeader packet = RtpPacketHeader.parse(buffer, length);
                if (packet == null) {
                    continue;
                }
                // The sender's SSRC is what key-frame requests and NACKs name as their media source.
                attempt.channel = packet.baseSequence;
                long now = SystemClock.elapsedRealtime();
                queue.onPacketReceived(packet, now, 0L);
                RtpPacketHeader next;
                while ((next = queue.pollPacket(now - REORDERING_WINDOW_MS)) != null) {
                    output.onPacketReady(trackId, next);
                }
            }
        } finally {
            ReceiverSupport.closeQuietly(channel);
        }
    }
}
