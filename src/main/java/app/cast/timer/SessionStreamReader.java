/*
 * The class serves two separate uses. The static parseSessionInit reads a flat JSON session_init
 * message into an instance built by the eight-argument constructor, and returns null for anything
 * out of range. The RtspStreamKey constructor instead builds a reader that splits payloads into
 * samples for one track. For that reader, createTracks binds output first, seek or packetStarted
 * then sets the start time, and consume writes data and sample metadata. A fragmented frame is
 * carried across consume calls in pendingSize and lastOutputUs until a later packet closes it.
 */
package app.cast.timer;

import app.castplayer.Assertions;
import app.castplayer.ByteHolder;
import app.cast.dispatch.RtspStreamKey;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import app.output.PacketSink;
import util.BitReader;
import audio.RtpPayloadItem;
import audio.RtpPayloadParser;
import rtp.h264.ElementaryStreamReader;
import rtp.h264.VideoTimingSample;

/** Session init data parsed from a JSON message, or an RTP payload reader for one track. */
public final class SessionStreamReader implements ElementaryStreamReader {
    static final int PROTOCOL_VERSION = 1;
    /**
     * Marks startTimeUs as not yet set, which the check in the one-argument seek relies on.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    public long transformRevision;

    public SessionStreamReader(
            int protocolVersion,
            String sessionId,
            long generationId,
            long contentRevision,
            String syncMode,
            String displayMode,
            String targetId,
            long transformRevision) {
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        this.generationId = generationId;
        this.contentRevision = contentRevision;
        this.syncMode = syncMode;
        this.displayMode = displayMode;
        this.targetId = targetId;
        this.transformRevision = transformRevision;

    }

    public static SessionStreamReader parseSessionInit(String json) {
        // Text that is empty, longer than 4096 chars, or whose type field is not session_init
        // gives null before any other field is read.
        if (json.length() == 0 || json.length() > 4096
                || !"session_init".equals(parseStringField(json, "type"))) {
            return null;
        }
        // A missing or unparsable number comes back as -1, which fails the version check and the
        // generationId and revision bounds below. A missing string comes back empty and fails its
        // length or value check.
        int protocolVersion = (int) parseLongField(json, "protocolVersion");
        String sessionId = parseStringField(json, "sessionId");
        long generationId = parseLongField(json, "generationId");
        long contentRevision = parseLongField(json, "contentRevision");
        String syncMode = parseStringField(json, "syncMode");
        String displayMode = parseStringField(json, "displayMode");
        String targetId = parseStringField(json, "targetId");
        long transformRevision = parseLongField(json, "transformRevision");
        // A non-null result needs all of these: protocol version exactly 1, sessionId of 1 to 128
        // chars, generationId above 0, both revisions at least 0, targetId of 1 to 256 chars,
        // syncMode REALTIME or MEDIA_SYNC, and displayMode LASER or CURSOR. For example, a
        // lower-case displayMode "laser" returns null.
        if (protocolVersion != PROTOCOL_VERSION || sessionId.length() == 0
                || sessionId.length() > 128 || generationId <= 0 || contentRevision < 0
                || targetId.length() == 0 || targetId.length() > 256 || transformRevision < 0
                || !("REALTIME".equals(syncMode) || "MEDIA_SYNC".equals(syncMode))
                || !("LASER".equals(displayMode) || "CURSOR".equals(displayMode))) {
            return null;
        }
        return new SessionStreamReader(protocolVersion, sessionId,
                generationId, contentRevision, syncMode, displayMode, targetId, transformRevision);
    }

    /**
     * Uses the same escape rules as CueStyle.parseQuotedField with a fixed cap of 256 chars.
     * Missing, non-string, unterminated, over-long and badly escaped values all give empty.
     */
    public static String parseStringField(String json, String fieldName) {
        int valueStart = findValueStart(json, fieldName);
        if (valueStart < 0 || valueStart >= json.length() || json.charAt(valueStart) != '"') {
            return "";
        }
        StringBuilder value = new StringBuilder();
        boolean escaping = false;
        for (int i = valueStart + 1; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (escaping) {
                if (ch == '"' || ch == '\\' || ch == '/') {
                    value.append(ch);
                } else if (ch == 'n') {
                    value.append('\n');
                } else if (ch == 'r') {
                    value.append('\r');
                } else if (ch == 't') {
                    value.append('\t');
                } else {
                    return "";
                }
                escaping = false;
            } else if (ch == '\\') {
                escaping = true;
            } else if (ch == '"') {
                return value.toString();
            } else {
                value.append(ch);
            }
            if (value.length() > 256) {
                return "";
            }
        }
        return "";
    }

    /**
     * Parses the trimmed text up to the next comma or closing brace as a long. For "generationId":
     * 42} this gives 42. A missing key, a quoted number or a fraction gives -1, the same as a
     * literal -1.
     */
    public static long parseLongField(String json, String fieldName) {
        int valueStart = findValueStart(json, fieldName);
        if (valueStart < 0) {
            return -1;
        }
        int valueEnd = valueStart;
        while (valueEnd < json.length()) {
            char ch = json.charAt(valueEnd);
            if (ch == ',' || ch == '}') {
                break;
            }
            valueEnd++;
        }
        try {
            return Long.parseLong(json.substring(valueStart, valueEnd).trim());
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Matches the first place the quoted name appears anywhere in the text, then skips whitespace
     * after the next colon. The result may equal json.length() when nothing follows the colon.
     */
    public static int findValueStart(String json, String fieldName) {
        String key = "\"" + fieldName + "\"";
        int nameIndex = json.indexOf(key);
        if (nameIndex < 0) {
            return -1;
        }
        int colonIndex = json.indexOf(':', nameIndex + key.length());
        if (colonIndex < 0) {
            return -1;
        }
        int valueStart = colonIndex + 1;
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }
        return valueStart;
    }

    public long startTimeUs;
    public long seekPositionUs;

    /**
     * Builds the track reader; the session fields keep their default values in this form.
     */
    public SessionStreamReader(RtspStreamKey trackId) {
        this.videoTimingSample = new VideoTimingSample(false);
        this.trackId = trackId;
        this.bitReader = new BitReader();
        startTimeUs = TIME_UNSET;
    }

    @Override
    public void packetStarted(long pesTimeUs, long sampleTimeOffsetUs, int flags) {
        // Each packet start is treated as a seek to that packet's PES time.
        seek(pesTimeUs);
    }

    @Override
    public void seek(long pesTimeUs) {
        videoTimingSample.started = false;
        // Setting the start time this way is allowed only while it is still TIME_UNSET, that is,
        // before any earlier packetStarted or a seek with a real time.
        Assertions.checkState(startTimeUs == TIME_UNSET);
        startTimeUs = pesTimeUs;
    }

    @Override
    public void packetFinished(int flags) {}

    @Override
    public void consume(ByteHolder data, long pesTimeUs, int flags, boolean wasPesComplete) {
        // The low two bits of the first byte select the packet type and the second byte gives the
        // unit count. Both reads advance data, so the payload starts at the current position.
        int packetType = data.readUnsignedByte() & 0x03;
        int nalUnitCount = data.readUnsignedByte() & 0xff;
        long timestampUs = videoTimingSample.computeTimestamp(trackId.trackIndex, seekPositionUs, pesTimeUs, startTimeUs);
        // 0: whole frames; 1 and 2: first fragment of a frame; 3: following fragment.
        switch (packetType) {
            case 0:
                // A whole-frame packet first closes any open fragmented frame, using the time of
                // that frame's last fragment.
                if (pendingSize > 0) {
                    output.sampleMetadata(lastOutputUs, 1, pendingSize, 0, null);
                    pendingSize = 0;
                }
                // With a single unit, the rest of the packet becomes one sample at the computed
                // time.
                if (nalUnitCount == 1) {
                    int bytesRead = data.bytesLeft();
                    output.sampleData(bytesRead, data);
                    output.sampleMetadata(timestampUs, 1, bytesRead, 0, null);
                    return;
                }
                byte[] dataHolder = data.data;
                BitReader bitArray = bitReader;
                // The bit reader covers the whole backing array from index 0, not from data's
                // current position, and skips two before reading the first unit header.
                bitArray.setData(dataHolder.length, dataHolder);
                bitArray.skip(2);
                // Each unit is written as its own sample, and the timestamp advances by that
                // unit's duration before the next unit.
                for (int i = 0; i < nalUnitCount; i++) {
                    RtpPayloadItem nalUnit = RtpPayloadParser.parse(bitArray);
                    output.sampleData(nalUnit.payloadSize, data);
                    output.sampleMetadata(timestampUs, 1, nalUnit.payloadSize, 0, null);
                    // The ticks are scaled before dividing by the rate, so fractions of a second
                    // are kept. For example, 1500 ticks at 1000 gives 1,500,000 us.
                    timestampUs += nalUnit.timestampTicks * 1000000L / nalUnit.clockRate;
                    bitArray.skip(nalUnit.payloadSize);
                }
                return;
            case 1:
            case 2:
                // A new first fragment closes the previous fragmented frame, if there is one,
                // before its own bytes start to accumulate.
                if (pendingSize > 0) {
                    output.sampleMetadata(lastOutputUs, 1, pendingSize, 0, null);
                    pendingSize = 0;
                }
            // Types 1 and 2 fall through to here. All three types append their bytes to the open
            // frame and record its latest time.
            case 3:
                int bytesRead = data.bytesLeft();
                output.sampleData(bytesRead, data);
                pendingSize += bytesRead;
                lastOutputUs = timestampUs;
                // Only a continuation fragment that completes the PES packet emits the frame. A
                // first fragment waits for the next type 0, 1 or 2 packet to close it.
                if (wasPesComplete && packetType == 3) {
                    output.sampleMetadata(timestampUs, 1, pendingSize, 0, null);
                    pendingSize = 0;
                    return;
                }
                return;
            default:
                throw new IllegalArgumentException(String.valueOf(packetType));
        }
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, int i) {
        // Must run before consume, which writes to output; the track format comes from the stream
        // key.
        PacketSink output = extractorOutput.track(i, 1);
        this.output = output;
        output.format(trackId.format);
    }

    @Override
    public void seek(long nextStartTimeUs, long positionUs) {
        // Resets timing and stores both values that computeTimestamp uses. Unlike the one-argument
        // seek, it does not check the previous start time.
        videoTimingSample.started = false;
        startTimeUs = nextStartTimeUs;
        seekPositionUs = positionUs;
    }

    public RtspStreamKey trackId;
    public BitReader bitReader;
    public String sessionId;
    public long generationId;
    public long contentRevision;
    public String syncMode;
    public String displayMode;
    public String targetId;
    public VideoTimingSample videoTimingSample;
    public PacketSink output;
    /**
     * Bytes of the open fragmented frame that were written to output but not yet covered by sample
     * metadata; 0 means no frame is open.
     */
    public int pendingSize;
    public int protocolVersion;
    /**
     * Timestamp of the last fragment added to the open frame, used when a later packet closes that
     * frame.
     */
    public long lastOutputUs;

}
