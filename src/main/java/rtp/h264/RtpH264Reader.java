/*
 * Splits an RTP H.264 stream into access units and writes them, each NAL unit preceded by a start
 * code, to a PacketSink track. Packets arrive through consume, are dispatched by NAL type to the
 * single-NAL, STAP-A or FU-A paths, and the RTP marker bit closes the unit and emits its sample
 * metadata. A unit is marked corrupted on a timestamp change mid-unit, a sequence gap inside an
 * FU-A, a malformed packet or a loss report from packetFinished. When IDR recovery is enabled, a
 * corrupted unit starts a wait during which units are dropped until one carries an IDR slice plus
 * SPS and PPS. Progress is reported to the optional listener, and a key frame may be requested
 * over RTCP.
 */
package rtp.h264;

import app.castplayer.Assertions;
import app.castplayer.ByteHolder;
import app.castplayer.Util;
import app.cast.dispatch.RtcpFeedbackController;
import app.cast.dispatch.RtspStreamKey;
import app.cast.dispatch.SequenceUtil;
import app.task.RuntimeStateHolder;
import app.output.PacketSink;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.source.rtsp.RtspH264AccessUnitReadyStats;
import com.google.android.exoplayer2.source.rtsp.RtspH264AccessUnitStats;
import com.google.android.exoplayer2.source.rtsp.RtspH264RecoveryStats;

import java.util.Locale;

public final class RtpH264Reader implements ElementaryStreamReader {
    public boolean accessUnitHasSps;
    public boolean accessUnitHasPps;
    public int corruptedAccessUnitCount;
    public int droppedAccessUnitCount;
    public int recoveredCount;
    public PacketSink trackOutput;
    public int bufferFlags;
    public int trackId;
    /**
     * Counts every byte written to the output for the current access unit, start codes included,
     * and becomes the sample size passed to sampleMetadata.
     */
    public int fragmentedSampleSizeBytes;
    public long startTimeOffsetUs;
    public boolean hasIdr;
    /**
     * Its started flag is cleared on each seek so the next computeTimestamp call takes a fresh
     * timing base.
     */
    public final VideoTimingSample timestampAdjuster = new VideoTimingSample(false);
    public final ByteHolder startCodeHolder = new ByteHolder(Assertions.NAL_START_CODE);
    public final RtspStreamKey payloadFormat;
    public final RuntimeStateHolder listener;
    public final RtcpFeedbackController keyFrameRequester;
    public final boolean idrRecoveryEnabled;
    public final boolean accessUnitReadyReportingEnabled;
    public final boolean keyFrameRequestEnabled;
    public final long idrWaitTimeoutMs;
    public final boolean waitForIdrAfterSeek;
    public boolean waitingForFirstDecodable;
    public final ByteHolder fragmentedUnitHolder;
    /**
     * RTP timestamp that maps to startTimeOffsetUs; it is set by seek, or by the first consumed
     * packet if no seek ran.
     */
    public long firstReceivedTimestamp;
    public long startElapsedRealtimeMs;
    public int previousSequenceNumber;
    public long previousTimestamp;
    public boolean accessUnitCorrupted;
    public boolean fragmentationInProgress;
    public boolean spsAvailable;
    public boolean ppsAvailable;
    public int accessUnitFirstSequenceNumber;
    public long accessUnitTimestamp;
    public boolean waitingForIdr;
    public long waitForIdrStartRealtimeMs;
    public boolean idrWaitTimedOut;
    /**
     * Sequence number and timestamp of the last packet seen or reported lost, copied into recovery
     * stats so the listener learns where the loss happened.
     */
    public int lossSequenceNumber;
    public long lossTimestamp;

    public RtpH264Reader(RtspStreamKey payloadFormat, RuntimeStateHolder listener, RtcpFeedbackController keyFrameRequester, boolean idrRecoveryEnabled, boolean accessUnitReadyReportingEnabled, boolean keyFrameRequestEnabled, long idrWaitTimeoutMs, boolean waitForIdrAtStart, boolean waitForIdrAfterSeek) {
        this.payloadFormat = payloadFormat;
        this.listener = listener;
        this.keyFrameRequester = keyFrameRequester;
        this.idrRecoveryEnabled = idrRecoveryEnabled;
        this.accessUnitReadyReportingEnabled = accessUnitReadyReportingEnabled;
        this.keyFrameRequestEnabled = keyFrameRequestEnabled;
        this.idrWaitTimeoutMs = idrWaitTimeoutMs;
        this.waitForIdrAfterSeek = waitForIdrAfterSeek;
        // First-decodable tracking is on only when a listener exists, because its only result is a
        // listener callback.
        this.waitingForFirstDecodable = listener != null;
        this.fragmentedUnitHolder = new ByteHolder();
        this.firstReceivedTimestamp = C.TIME_UNSET;
        this.startElapsedRealtimeMs = C.TIME_UNSET;
        this.previousSequenceNumber = -1;
        this.previousTimestamp = C.TIME_UNSET;
        this.accessUnitCorrupted = false;
        this.fragmentationInProgress = false;
        boolean enabled = listener != null || idrRecoveryEnabled;
        // Parameter sets from the format's initialization data count as already known, so later
        // units need only an IDR to be decodable; one entry gives SPS, two give SPS and PPS.
        this.spsAvailable = enabled && payloadFormat.format.initializationData.size() >= 1;
        this.ppsAvailable = enabled && payloadFormat.format.initializationData.size() >= 2;
        this.accessUnitFirstSequenceNumber = -1;
        this.accessUnitTimestamp = C.TIME_UNSET;
        this.waitingForIdr = false;
        this.waitForIdrStartRealtimeMs = C.TIME_UNSET;
        this.idrWaitTimedOut = false;
        this.lossSequenceNumber = -1;
        this.lossTimestamp = C.TIME_UNSET;
        // The wait at start requests no key frame and uses reason 6, so until an IDR arrives every
        // unit is dropped.
        if (idrRecoveryEnabled && waitForIdrAtStart) {
            startWaitingForIdr(6, false);
        }
    }

    @Override
    public final void packetStarted(long timestamp, long startElapsedRealtimeMs, int sequenceNumber) {
        seek(timestamp);
        this.startElapsedRealtimeMs = startElapsedRealtimeMs;
    }

    @Override
    public final void packetFinished(int reason) {
        // The last consumed packet becomes the loss location for any callbacks fired below.
        this.lossSequenceNumber = this.previousSequenceNumber;
        this.lossTimestamp = this.previousTimestamp;
        // With no unit in progress there is nothing to corrupt, so recovery starts directly with a
        // key-frame request; otherwise the partial unit is marked corrupted, which also starts the
        // wait.
        if (this.fragmentedSampleSizeBytes <= 0 && !this.fragmentationInProgress && this.accessUnitFirstSequenceNumber == -1) {
            startWaitingForIdr(reason, true);
        } else {
            markAccessUnitCorrupted(reason);
        }
    }

    @Override
    public final void seek(long timestamp) {
        // Only the timing base changes here; access-unit and recovery state stay as they are.
        this.timestampAdjuster.started = false;
        this.firstReceivedTimestamp = timestamp;
    }

    @Override
    public final void consume(ByteHolder byteHolder, long timestamp, int sequenceNumber, boolean rtpMarker) throws ParserException {
        this.lossSequenceNumber = sequenceNumber;
        this.lossTimestamp = timestamp;
        long previousTimestamp = this.previousTimestamp;
        // A new RTP timestamp without a preceding marker means the previous unit never finished;
        // if it had written anything it is counted as corrupted, then the state is cleared for the
        // new unit.
        if (previousTimestamp != C.TIME_UNSET && timestamp != previousTimestamp) {
            if (this.fragmentedSampleSizeBytes > 0 || this.fragmentationInProgress || this.accessUnitFirstSequenceNumber != -1) {
                markAccessUnitCorrupted(5);
            }
            this.resetAccessUnit();
        }
        Assertions.checkStateNotNull(this.trackOutput);
        if (!this.accessUnitCorrupted) {
            // The first sequence number and timestamp of a unit are kept for stats and reset to -1
            // and unset by resetAccessUnit.
            if (this.accessUnitFirstSequenceNumber == -1) {
                this.accessUnitFirstSequenceNumber = sequenceNumber;
                this.accessUnitTimestamp = timestamp;
            }
            try {
                // The low five bits of the first payload byte give the NAL or packetization type:
                // 1 to 23 single NAL, 24 STAP-A, 28 FU-A.
                int nalUnitType = byteHolder.data[0] & 31;
                // Any packet other than FU-A while a fragment is open means the rest of that
                // fragment is gone.
                if (this.fragmentationInProgress && nalUnitType != 28) {
                    markAccessUnitCorrupted(5);
                }
                if (!this.accessUnitCorrupted) {
                    if (nalUnitType > 0 && nalUnitType < 24) {
                        processSingleNalUnit(byteHolder);
                    } else if (nalUnitType == 24) {
                        processSingleTimeAggregationPacket(byteHolder);
                    } else if (nalUnitType == 28) {
                        processFragmentationUnit(sequenceNumber, byteHolder);
                    } else {
                        String format = String.format(Locale.US, "RTP H264 packetization mode [%d] not supported.", Integer.valueOf(nalUnitType));
                        int sdkInt = Util.SDK_INT;
                        throw ParserException.b(format, null);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                if (this.idrRecoveryEnabled) {
                    markAccessUnitCorrupted(5);
                } else {
                    throw ParserException.b(null, e);
                }
            } catch (ParserException e2) {
                if (this.idrRecoveryEnabled) {
                    markAccessUnitCorrupted(5);
                } else {
                    throw e2;
                }
            }
        }
        // Covers streams where neither packetStarted nor seek ran.
        if (this.firstReceivedTimestamp == C.TIME_UNSET) {
            this.firstReceivedTimestamp = timestamp;
        }
        // Without the marker bit the unit continues, so only the previous-packet state is updated
        // and nothing is emitted yet.
        if (!rtpMarker) {
            this.previousTimestamp = timestamp;
            this.previousSequenceNumber = sequenceNumber;
            return;
        }
        // A unit is emitted when it is intact and either no IDR wait is running or it ends that
        // wait itself.
        if (!this.accessUnitCorrupted && (!this.waitingForIdr || this.isAccessUnitDecodable())) {
            // RTP video timestamps tick at 90 kHz, so a difference of 90000 from
            // firstReceivedTimestamp is one second after startTimeOffsetUs.
            long sampleTimeUs = this.timestampAdjuster.computeTimestamp(90000, this.startTimeOffsetUs, timestamp, this.firstReceivedTimestamp);
            this.trackOutput.sampleMetadata(sampleTimeUs, this.bufferFlags, this.fragmentedSampleSizeBytes, 0, null);
            if (this.listener != null && this.accessUnitReadyReportingEnabled) {
                this.listener.onH264AccessUnitReady(new RtspH264AccessUnitReadyStats(this.trackId, this.accessUnitFirstSequenceNumber, this.accessUnitTimestamp, sampleTimeUs, this.hasIdr, SystemClock.elapsedRealtime()));
            }
            if (this.waitingForFirstDecodable) {
                boolean hasSps = this.spsAvailable || this.accessUnitHasSps;
                boolean hasPps = this.ppsAvailable || this.accessUnitHasPps;
                // The first-decodable callback fires once per start or seek, on the first emitted
                // unit holding an IDR with SPS and PPS from this unit or earlier ones.
                if (this.hasIdr && hasSps && hasPps) {
                    this.waitingForFirstDecodable = false;
                    long elapsedRealtime = this.startElapsedRealtimeMs == C.TIME_UNSET ? C.TIME_UNSET : Math.max(0L, SystemClock.elapsedRealtime() - this.startElapsedRealtimeMs);
                    this.listener.onFirstDecodableVideoAccessUnitReady(new RtspH264AccessUnitStats(this.trackId, this.accessUnitFirstSequenceNumber, this.accessUnitTimestamp, sampleTimeUs, hasSps, hasPps, elapsedRealtime));
                }
            }
            // The wait ends on the unit that made it decodable; recoveredCount grows and the
            // timeout flag is rearmed for the next wait.
            if (this.waitingForIdr && this.isAccessUnitDecodable()) {
                this.recoveredCount++;
                this.waitingForIdr = false;
                if (this.listener != null) {
                    this.listener.onH264WaitForIdrEnded(this.createRecoveryStats(6));
                }
                this.waitForIdrStartRealtimeMs = C.TIME_UNSET;
                this.idrWaitTimedOut = false;
            }
            // Parameter sets seen in an emitted unit stay known for later units, so a later IDR
            // without inline SPS or PPS still counts as decodable.
            if (this.waitingForFirstDecodable || this.idrRecoveryEnabled || this.accessUnitReadyReportingEnabled) {
                this.spsAvailable |= this.accessUnitHasSps;
                this.ppsAvailable |= this.accessUnitHasPps;
            }
        } else {
            // Intact units rejected only because of the IDR wait are counted as dropped; corrupted
            // ones were already counted in markAccessUnitCorrupted.
            if (!this.accessUnitCorrupted && this.waitingForIdr) {
                this.droppedAccessUnitCount++;
                if (this.listener != null) {
                    this.listener.onH264AccessUnitDroppedUntilIdr(this.createRecoveryStats(6));
                    long timeoutMs = this.idrWaitTimeoutMs;
                    // A timeout of 0 disables the check, and idrWaitTimedOut makes the timeout
                    // callback fire once per wait; the wait itself keeps going.
                    if (timeoutMs != 0L && !this.idrWaitTimedOut) {
                        long waitedMs = this.waitForIdrStartRealtimeMs != C.TIME_UNSET ? Math.max(0L, SystemClock.elapsedRealtime() - this.waitForIdrStartRealtimeMs) : 0L;
                        if (waitedMs >= timeoutMs) {
                            this.idrWaitTimedOut = true;
                            this.listener.onH264WaitForIdrTimedOut(this.createRecoveryStats(6));
                        }
                    }
                }
            }
        }
        // Every marker packet, emitted, dropped or corrupted, clears the unit so the next packet
        // starts a fresh one.
        this.resetAccessUnit();
        this.previousTimestamp = timestamp;
        this.previousSequenceNumber = sequenceNumber;
    }

    @Override
    public final void createTracks(ExtractorOutput output, int trackId) {
        this.trackId = trackId;
        // Track type 2 is the video type in ExoPlayer's C constants; the format is sent once,
        // before any sample data.
        PacketSink trackOutput = this.trackOutput = output.track(trackId, 2);
        int sdkInt = Util.SDK_INT;
        trackOutput.format(this.payloadFormat.format);
    }

    public final RtspH264RecoveryStats createRecoveryStats(int reason) {
        // Wait duration is the milliseconds since the wait began, clamped at 0, and 0 when no wait
        // is running.
        return new RtspH264RecoveryStats(this.trackId, this.accessUnitFirstSequenceNumber, this.accessUnitTimestamp, this.waitingForIdr, this.corruptedAccessUnitCount, this.droppedAccessUnitCount, reason,
                this.waitForIdrStartRealtimeMs == C.TIME_UNSET ? 0L : Math.max(0L, SystemClock.elapsedRealtime() - this.waitForIdrStartRealtimeMs), this.lossSequenceNumber, this.lossTimestamp, this.recoveredCount);
    }

    public final void startWaitingForIdr(int reason, boolean requestKeyFrame) {
        // Repeated calls during a wait do nothing, so the reason and start time of the first call
        // are kept.
        if (this.idrRecoveryEnabled && !this.waitingForIdr) {
            this.waitingForIdr = true;
            this.waitForIdrStartRealtimeMs = SystemClock.elapsedRealtime();
            this.idrWaitTimedOut = false;
            if (this.listener != null) {
                this.listener.onH264WaitForIdrStarted(this.createRecoveryStats(reason));
            }
            if (requestKeyFrame) {
                RtcpFeedbackController rtcpFeedbackController = this.keyFrameRequester;
                // A key frame is requested only when requests are enabled, a requester exists and
                // the reason is neither 3 nor 4.
                if (!this.keyFrameRequestEnabled || rtcpFeedbackController == null || reason == 3 || reason == 4) {
                    return;
                }
                rtcpFeedbackController.maybeRequestKeyframe(reason);
            }
        }
    }

    public final boolean isAccessUnitDecodable() {
        return this.hasIdr && (this.spsAvailable || this.accessUnitHasSps) && (this.ppsAvailable || this.accessUnitHasPps);
    }

    public final void markAccessUnitCorrupted(int reason) {
        // Runs once per unit: later faults in the same unit add no count and no callback until
        // resetAccessUnit clears the flag.
        if (this.accessUnitCorrupted) {
            return;
        }
        this.accessUnitCorrupted = true;
        this.corruptedAccessUnitCount++;
        if (this.listener != null) {
            this.listener.onH264AccessUnitCorrupted(this.createRecoveryStats(reason));
        }
        startWaitingForIdr(reason, true);
    }

    // Tracks IDR (5), SPS (7) and PPS (8) NAL units seen in the current access unit.
    public final void onNalUnitType(int nalUnitType) {
        // Same gate as where parameter sets are carried over after emit, so nothing is tracked
        // when no consumer needs it.
        if (this.waitingForFirstDecodable || this.idrRecoveryEnabled || this.accessUnitReadyReportingEnabled) {
            if (nalUnitType == 5) {
                this.hasIdr = true;
            } else if (nalUnitType == 7) {
                this.accessUnitHasSps = true;
            } else if (nalUnitType == 8) {
                this.accessUnitHasPps = true;
            }
        }
    }

    // FU-A: the NAL header is rebuilt from the FU indicator and the FU header.
    public final void processFragmentationUnit(int sequenceNumber, ByteHolder byteHolder) {
        byte fuIndicator = byteHolder.data[0];
        byte fuHeader = byteHolder.data[1];
        // Takes the F and NRI bits from the FU indicator and the type from the FU header;
        // indicator 0x7C and header 0x85 give 0x60 | 5 = 0x65, an IDR header.
        int nalHeader = (fuIndicator & 224) | (fuHeader & 31);
        boolean isFirstPacket = (fuHeader & 128) > 0;
        boolean isLastPacket = (fuHeader & 64) > 0;
        ByteHolder byteHolder2 = this.fragmentedUnitHolder;
        if (isFirstPacket) {
            // A new start bit while a fragment is open means the previous fragment lost its end,
            // so its bytes are dropped from the size count.
            if (this.fragmentationInProgress) {
                markAccessUnitCorrupted(5);
                this.fragmentedSampleSizeBytes = 0;
            }
            this.fragmentationInProgress = true;
            this.onNalUnitType(nalHeader & 31);
            this.fragmentedSampleSizeBytes += this.writeStartCode();
            // The FU header byte is overwritten with the rebuilt NAL header and reading starts
            // there, so the output gets one normal NAL header followed by the payload.
            byteHolder.data[1] = (byte) nalHeader;
            byteHolder2.reset(byteHolder.data.length, byteHolder.data);
            byteHolder2.setPosition(1);
        } else {
            // After corruption, middle and end fragments are skipped, since the unit will not be
            // emitted anyway.
            if (this.accessUnitCorrupted) {
                return;
            }
            // Middle and end fragments must follow the previous packet's sequence number exactly;
            // any gap means a lost piece of this NAL unit.
            if (sequenceNumber != SequenceUtil.getNextSequenceNumber(this.previousSequenceNumber)) {
                markAccessUnitCorrupted(5);
                return;
            }
            byteHolder2.reset(byteHolder.data.length, byteHolder.data);
            // Continuation fragments skip both the FU indicator and the FU header, as the rebuilt
            // header was already written with the first piece.
            byteHolder2.setPosition(2);
        }
        int size = byteHolder2.bytesLeft();
        this.trackOutput.sampleData(size, byteHolder2);
        this.fragmentedSampleSizeBytes += size;
        if (isLastPacket) {
            this.fragmentationInProgress = false;
            // Flags are set when the fragment completes: 1 only for an IDR slice (type 5), 0
            // otherwise.
            this.bufferFlags = (nalHeader & 31) == 5 ? 1 : 0;
        }
    }

    public final void processSingleNalUnit(ByteHolder byteHolder) {
        int size = byteHolder.bytesLeft();
        this.fragmentedSampleSizeBytes += this.writeStartCode();
        this.trackOutput.sampleData(size, byteHolder);
        this.fragmentedSampleSizeBytes += size;
        // The NAL header stays at index 0 because reading does not move the array, so the type is
        // still readable after writing.
        int nalUnitType = byteHolder.data[0] & 31;
        this.onNalUnitType(nalUnitType);
        this.bufferFlags = nalUnitType == 5 ? 1 : 0;
    }

    public final void processSingleTimeAggregationPacket(ByteHolder byteHolder) {
        // Skips the STAP-A header byte.
        byteHolder.readUnsignedByte();
        // Each aggregated unit is a 16-bit size followed by its NAL data; the loop ends once four
        // or fewer bytes are left.
        while (byteHolder.bytesLeft() > 4) {
            int nalUnitSize = byteHolder.readUnsignedShort();
            this.fragmentedSampleSizeBytes += this.writeStartCode();
            // The byte at the current position is the NAL header of the unit just sized, read
            // before sampleData moves past it.
            this.onNalUnitType(byteHolder.data[byteHolder.position] & 31);
            this.trackOutput.sampleData(nalUnitSize, byteHolder);
            this.fragmentedSampleSizeBytes += nalUnitSize;
        }
        // STAP-A units never set the flags to 1, even when they carry an IDR; hasIdr is still set
        // through onNalUnitType.
        this.bufferFlags = 0;
    }

    public final void resetAccessUnit() {
        this.accessUnitCorrupted = false;
        this.fragmentationInProgress = false;
        this.fragmentedSampleSizeBytes = 0;
        this.bufferFlags = 0;
        this.hasIdr = false;
        this.accessUnitHasSps = false;
        this.accessUnitHasPps = false;
        this.accessUnitFirstSequenceNumber = -1;
        this.accessUnitTimestamp = C.TIME_UNSET;
    }

    public final int writeStartCode() {
        ByteHolder byteHolder = this.startCodeHolder;
        // The shared start-code holder is rewound before each write because sampleData reads it to
        // its end; the returned length adds to the sample size.
        byteHolder.setPosition(0);
        int size = byteHolder.bytesLeft();
        PacketSink trackOutput = this.trackOutput;
        trackOutput.sampleData(size, byteHolder);
        return size;
    }

    @Override
    public final void seek(long nextRtpTimestamp, long timeUs) {
        this.timestampAdjuster.started = false;
        this.firstReceivedTimestamp = nextRtpTimestamp;
        // Unlike the single-argument seek, this drops the unit in progress and all wait state, so
        // stale packets cannot be emitted.
        this.previousTimestamp = C.TIME_UNSET;
        this.resetAccessUnit();
        this.waitingForFirstDecodable = this.listener != null;
        this.waitingForIdr = false;
        this.waitForIdrStartRealtimeMs = C.TIME_UNSET;
        this.idrWaitTimedOut = false;
        boolean enabled = this.waitForIdrAfterSeek || this.idrRecoveryEnabled;
        // A new wait begins only when both waitForIdrAfterSeek and idrRecoveryEnabled are set, and
        // it requests no key frame.
        if (this.waitForIdrAfterSeek && this.idrRecoveryEnabled && enabled) {
            startWaitingForIdr(6, false);
        }
        this.startTimeOffsetUs = timeUs;
    }
}
