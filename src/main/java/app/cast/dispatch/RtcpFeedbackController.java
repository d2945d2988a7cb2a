/*
 * Sends RTCP feedback for one RTSP track channel and reads the sender reports that come back.
 * sendFeedback picks PLI or FIR from the policy in owner.M, throttles on lastFeedbackTimeMs,
 * builds the packet and sends it over rtspChannel or over the interleaved channel of owner.E,
 * depending on feedbackMode; listeners in owner.L and owner.J hear of each outcome.
 * onPacketReceived splits a compound RTCP packet and posts one DispatchRunnable per sender report
 * to owner.C. maybeRequestKeyframe is the thread-aware entry point, and sendNack sends a packet
 * built from the sender SSRC when mode 1 and the policy allow it.
 */
package app.cast.dispatch;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import app.castplayer.MimeTypes;
import app.task.DispatchRunnable;
import collect.ArrayHeaderBlock;
import collect.ArrayUtil;
import collect.CollectionUtil;
import collect.HeaderBlock;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackPolicy;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackRequest;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackResult;
import com.google.android.exoplayer2.source.rtsp.RtcpSenderReportStats;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;
import com.google.android.exoplayer2.source.rtsp.RtspFeedbackListener;
import com.google.android.exoplayer2.source.rtsp.c_2;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import loader.Loader;
import player.legacy.LegacyPlayerUtils;

public final class RtcpFeedbackController {

    public final RtspMediaPeriod owner;
    public final RtspClient feedbackSender;
    public final TrackState trackSource;
    public final int channelId;
    // 1 sends over the session channel, 2 over the interleaved RTCP channel.
    public int feedbackMode;
    /**
     * Time of the last successful send, from SystemClock.elapsedRealtime; C.TIME_UNSET lets the
     * first request through unthrottled.
     */
    public long lastFeedbackTimeMs;
    /**
     * Interleaved channel for feedback in mode 2; -1 means derive it as channelId * 2 + 1, e.g. 7
     * for channelId 3.
     */
    public int channelIndex;
    /**
     * FIR command sequence number; only its low 8 bits go on the wire, so it wraps every 256
     * requests.
     */
    public int sequenceNumber;
    public UdpReadLoop pendingSocket;
    public Loader pendingCancelable;
    /**
     * Session channel used in every mode other than 2; while null, NACKs return false and session
     * sends fail.
     */
    public RtspSessionInfo rtspChannel;
    public String rtspSessionId;

    public RtcpFeedbackController(RtspMediaPeriod owner, TrackState trackSource, int channelId, BatchUploader sink) {
        this.owner = owner;
        this.trackSource = trackSource;
        this.channelId = channelId;
        // Mode 0 is neither 1 nor 2, so until it is set NACKs are refused and feedback takes the
        // session-channel path.
        feedbackMode = 0;
        lastFeedbackTimeMs = C.TIME_UNSET;
        channelIndex = -1;
        MediaItemTransitionNotifier onResponseFailure = new MediaItemTransitionNotifier(channelId, this);
        feedbackSender = new RtspClient(
                channelId,
                trackSource,
                onResponseFailure,
                owner.D,
                sink,
                owner.K,
                this,
                owner.M,
                owner.N,
                owner.O);
    }

    /**
     * Cancels the socket read before releasing the loader, and clears both fields so a second call
     * does nothing.
     */
    public final void cancelPending() {
        if (pendingSocket != null) {
            pendingSocket.cancelLoad();
        }
        Loader loader = pendingCancelable;
        if (loader != null) {
            loader.release(null);
        }
        pendingSocket = null;
        pendingCancelable = null;
    }

    /**
     * Uses the channel of the sender's current attempt, or 0 when there is no attempt or its
     * channel is -1.
     */
    public final RtcpFeedbackRequest buildFeedbackRequest(int strategy, int durationUs, long startTimeMs, String reason) {
        Attempt currentAttempt = feedbackSender.currentAttempt;
        int currentTrackIndex = currentAttempt == null ? -1 : currentAttempt.channel;
        if (currentTrackIndex == -1) {
            currentTrackIndex = 0;
        }
        return new RtcpFeedbackRequest(channelId, strategy, durationUs, feedbackMode, owner.M.senderSsrc, currentTrackIndex, startTimeMs, reason);
    }

    public final Uri getUri() {
        return feedbackSender.requestInfo.uri;
    }

    /**
     * data holds packetCount valid bytes; parsing stops at the first malformed header, yet reports
     * already found are still posted.
     */
    public final void onPacketReceived(byte[] data, int packetCount, int endTimeUs, long startTimeMs) {
        // Nothing is parsed unless owner.J is set.
        if (owner.J == null) {
            return;
        }
        int trackId = trackSource.payload.groupIndex;
        CollectionUtil.checkNonnegative(4, "initialCapacity");
        Object[] unpackedPackets = new Object[4];
        int packetStart = 0;
        int reportCount = 0;
        // Walks the compound RTCP packet and collects its sender reports.
        while (true) {
            int headerEnd = packetStart + 4;
            if (headerEnd > packetCount) {
                break;
            }
            byte firstByte = data[packetStart];
            int version = (firstByte & 0xff) >> 6;
            boolean hasPadding = (firstByte & 0x20) != 0;
            int packetType = data[packetStart + 1] & 0xff;
            // The length field counts 32-bit words minus one: a field of 6 gives (6 + 1) * 4 = 28
            // bytes.
            int packetLength = (((data[packetStart + 2] & 0xff) << 8 | data[packetStart + 3] & 0xff) + 1) * 4;
            if (version != 2 || packetLength < 4) {
                break;
            }
            int packetEnd = packetStart + packetLength;
            if (packetEnd > packetCount) {
                break;
            }
            int payloadEnd;
            if (hasPadding) {
                // With the padding bit set, the last byte holds the padding size, which must lie
                // between 1 and the byte count after the 4-byte header.
                int paddingLength = data[packetEnd - 1] & 0xff;
                if (paddingLength <= 0 || paddingLength > packetLength - 4) {
                    break;
                }
                payloadEnd = packetEnd - paddingLength;
            } else {
                payloadEnd = packetEnd;
            }
            // Packet type 200 is a sender report.
            if (packetType == 200 && payloadEnd - packetStart >= 28) {
                // 28 bytes is the 4-byte header plus the 24 bytes of sender info read here as six
                // unsigned big-endian words.
                ByteBuffer buffer = ByteBuffer.wrap(data, headerEnd, 24).order(ByteOrder.BIG_ENDIAN);
                long senderSsrc = buffer.getInt() & 0xffffffffL;
                long ntpSeconds = buffer.getInt() & 0xffffffffL;
                long ntpFraction = buffer.getInt() & 0xffffffffL;
                long rtpTimestamp = buffer.getInt() & 0xffffffffL;
                long senderPacketCount = buffer.getInt() & 0xffffffffL;
                long senderOctetCount = buffer.getInt() & 0xffffffffL;
                // The fraction is in units of 1/2^32 s: seconds 5 with fraction 2147483648 give
                // 5000 + 500 = 5500 ms; 1000 * fraction still fits in a long.
                long ntpTimeMs = 1000L * ntpFraction / 4294967296L + ntpSeconds * 1000L;
                int index = reportCount;
                RtcpSenderReportStats stats = new RtcpSenderReportStats(channelId, senderSsrc, rtpTimestamp, ntpTimeMs,
                        ntpSeconds, ntpFraction, startTimeMs, endTimeUs, trackId, senderPacketCount, senderOctetCount);
                reportCount = index + 1;
                // Grows the array on demand beyond its starting four slots.
                if (unpackedPackets.length < reportCount) {
                    unpackedPackets = Arrays.copyOf(unpackedPackets, ArrayUtil.newCapacity(unpackedPackets.length, reportCount));
                }
                unpackedPackets[index] = stats;
            }
            packetStart = packetEnd;
        }
        ArrayHeaderBlock allReports = HeaderBlock.asList(reportCount, unpackedPackets);
        for (int i = 0; i < allReports.size(); i++) {
            RtcpSenderReportStats stats = (RtcpSenderReportStats) allReports.get(i);
            // Each report is posted with code 5 rather than handled on the calling thread.
            owner.C.post(new DispatchRunnable(this, stats, 5));
        }
    }

    /**
     * Both listeners are optional and each is told only if present.
     */
    public final void notifySendFailed(RtcpFeedbackRequest input, Exception reason) {
        RtspFeedbackListener eventListener = owner.L;
        if (eventListener != null) {
            eventListener.onRtcpFeedbackSendFailed(input, reason);
        }
        RtspDiagnosticsListener eventListener2 = owner.J;
        if (eventListener2 != null) {
            eventListener2.onRtcpFeedbackSendFailed(input, reason);
        }
    }

    /**
     * owner.L hears of every send; owner.J only of strategy 1 (PLI) or 2 (FIR).
     */
    public final void notifySent(RtcpFeedbackRequest input) {
        RtspFeedbackListener eventListener = owner.L;
        if (eventListener != null) {
            eventListener.onRtcpFeedbackSent(input);
        }
        RtspDiagnosticsListener eventListener2 = owner.J;
        if (eventListener2 != null) {
            int strategy = input.b;
            if (strategy == 1) {
                eventListener2.onRtcpPliSent(input);
            } else if (strategy == 2) {
                eventListener2.onRtcpFirSent(input);
            }
        }
    }

    public final boolean sendNack(int source, int streamIndex, int extraCapacity) {
        // Refused unless in mode 1 and owner.M allows generic NACK; any IOException or
        // RuntimeException while sending also yields false.
        if (feedbackMode != 1 || !owner.M.canSendGenericNack()) {
            return false;
        }
        try {
            RtspSessionInfo rtspSessionInfo = rtspChannel;
            if (rtspSessionInfo == null) {
                return false;
            }
            return rtspSessionInfo.trySendPacket(LegacyPlayerUtils.buildRtpHeader(owner.M.senderSsrc, source, streamIndex, extraCapacity));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public final boolean maybeRequestKeyframe(int startTimeUs) {
        // Tracks whose sample MIME type MimeTypes.isSupported rejects get no request.
        if (!MimeTypes.isSupported(trackSource.payload.format.sampleMimeType)) {
            return false;
        }
        // Off the owner.C looper the request is reposted as a DispatchTask, and the return value
        // only says whether posting succeeded; on that looper, kind 0 runs inline and status 1
        // means sent.
        if (Looper.myLooper() != owner.C.getLooper()) {
            return owner.C.post(new DispatchTask(startTimeUs, 1, this));
        }
        return sendFeedback(0, startTimeUs).a == 1;
    }

    public final RtcpFeedbackResult sendFeedback(int kind, int sizeBytes) {
        int i;
        // Elapsed realtime in ms, used both as the request start time and for throttling.
        long startTimeMs = SystemClock.elapsedRealtime();
        RtcpFeedbackPolicy feedbackPolicy = owner.M;
        // Request type 1 is a PLI, 2 a FIR, 0 none.
        int requestType;
        // Kind 1 or 2 asks for PLI or FIR outright and falls to 0 if that one is disabled; any
        // other kind prefers PLI, then FIR, when canSendRtcpFeedback allows feedback at all.
        if (kind == 1) {
            if (feedbackPolicy.pliEnabled) {
                requestType = 1;
            } else {
                requestType = 0;
            }
        } else if (kind == 2) {
            if (feedbackPolicy.firEnabled) {
                requestType = 2;
            } else {
                requestType = 0;
            }
        } else if (!feedbackPolicy.canSendRtcpFeedback()) {
            requestType = 0;
        } else {
            if (owner.M.pliEnabled) {
                i = 1;
            } else if (owner.M.firEnabled) {
                i = 2;
            } else {
                i = 0;
            }
            requestType = i;
        }
        RtcpFeedbackRequest rtcpRequest = buildFeedbackRequest(requestType, sizeBytes, startTimeMs, null);
        // A disabled request counts as a failure with status 3 and reaches the failure listeners.
        if (requestType == 0) {
            IllegalStateException error = new IllegalStateException("RTCP feedback disabled");
            notifySendFailed(rtcpRequest, error);
            return RtspMediaPeriod.C(3, rtcpRequest, "RTCP feedback disabled");
        }
        // Example: minRequestIntervalMs 500, last send at 1000, now 1400 gives 400 < 500, so
        // status 2 is returned and nothing is sent; throttling is not reported as a failure.
        if (lastFeedbackTimeMs != C.TIME_UNSET && startTimeMs - lastFeedbackTimeMs < owner.M.minRequestIntervalMs) {
            RtspFeedbackListener eventListener = owner.L;
            if (eventListener != null) {
                eventListener.onRtcpFeedbackThrottled(rtcpRequest);
            }
            RtspDiagnosticsListener eventListener2 = owner.J;
            if (eventListener2 != null) {
                eventListener2.onRtcpFeedbackThrottled(rtcpRequest);
            }
            return RtspMediaPeriod.C(2, rtcpRequest, "throttled");
        }
        ByteBuffer buffer;
        // The target value from the request fills the media SSRC slot of PLI and the FCI SSRC of
        // FIR.
        int targetChunkStartUs = rtcpRequest.f;
        byte[] payload;
        // Payload-specific feedback packet (type 206): FMT 1 is PLI, FMT 4 is FIR.
        if (requestType == 1) {
            int senderSsrc = owner.M.senderSsrc;
            // The length fields 2 and 4 give (2 + 1) * 4 = 12 and (4 + 1) * 4 = 20 bytes, matching
            // the allocations; -50 as an unsigned byte is 206.
            buffer = ByteBuffer.allocate(12);
            buffer.put((byte) -127);
            buffer.put((byte) -50);
            buffer.putShort((short) 2);
            buffer.putInt(senderSsrc);
            buffer.putInt(targetChunkStartUs);
            payload = buffer.array();
        } else {
            int senderSsrc2 = owner.M.senderSsrc;
            // Post-increment: this FIR carries the old number and the next one gets the new.
            int sequence = sequenceNumber;
            sequenceNumber = sequence + 1;
            buffer = ByteBuffer.allocate(20);
            buffer.put((byte) -124);
            buffer.put((byte) -50);
            buffer.putShort((short) 4);
            buffer.putInt(senderSsrc2);
            // The FIR header's media source SSRC is zero; the target goes in the FCI entry that
            // follows.
            buffer.putInt(0);
            buffer.putInt(targetChunkStartUs);
            buffer.put((byte) (sequence & 255));
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            payload = buffer.array();
        }
        RtspFeedbackListener eventListener3 = owner.L;
        if (eventListener3 != null) {
            // Only owner.L is told of the request before sending.
            eventListener3.onRtcpFeedbackRequested(rtcpRequest);
        }
        Exception error2;
        try {
            // Mode 2 stamps lastFeedbackTimeMs as soon as the interleaved send returns, and
            // notifySent is not called here for it; the EncryptedPayload receives this controller
            // and the request.
            if (feedbackMode == 2) {
                c_2 interleavedChannel = owner.E;
                int index = channelIndex;
                // channelIndex -1 falls back to the odd channel after channelId * 2.
                interleavedChannel.i(index == -1 ? channelId * 2 + 1 : index, payload, new EncryptedPayload(this, rtcpRequest, 8, false));
                lastFeedbackTimeMs = startTimeMs;
            } else {
                RtspSessionInfo rtspSessionInfo = rtspChannel;
                // A missing or refusing session channel becomes an IOException so it joins the
                // common failure path.
                if (rtspSessionInfo == null || !rtspSessionInfo.trySendPacket(payload)) {
                    throw new IOException("RTCP feedback channel is not ready");
                }
            }
            if (feedbackMode != 2) {
                lastFeedbackTimeMs = startTimeMs;
                notifySent(rtcpRequest);
            }
            return RtspMediaPeriod.C(1, rtcpRequest, null);
        } catch (IOException e) {
            error2 = e;
        } catch (RuntimeException e) {
            error2 = e;
        }
        notifySendFailed(rtcpRequest, error2);
        // Failure status 3 carries only the exception's simple class name, e.g. IOException.
        return RtspMediaPeriod.C(3, rtcpRequest, error2.getClass().getSimpleName());
    }

}
