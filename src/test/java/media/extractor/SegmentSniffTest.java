package media.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.media.WebvttSegmentExtractor;

import com.google.android.exoplayer2.extractor.Extractor;

import commands.Ac3StreamExtractor;
import commands.AdtsStreamExtractor;

import input.BufferedExtractorInput;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import media.sampletable.FragmentedMp4Parser;

import mpeg.MpegAudioExtractor;

import org.junit.Test;

/** HLS segment format detection: each sniffer accepts its own format and rejects the others. */
public class SegmentSniffTest {

    private static boolean sniff(Extractor extractor, byte[] data) throws IOException {
        int[] position = {0};
        BufferedExtractorInput input = new BufferedExtractorInput((buffer, offset, length) -> {
            if (position[0] >= data.length) {
                return -1;
            }
            int count = Math.min(length, data.length - position[0]);
            System.arraycopy(data, position[0], buffer, offset, count);
            position[0] += count;
            return count;
        }, 0, data.length);
        try {
            return extractor.sniff(input);
        } catch (EOFException e) {
            // As SniffingExtractorFactory treats it: too short to match.
            return false;
        }
    }

    /** Five 400-byte ADTS frames (AAC LC, 44.1 kHz, stereo) behind an ID3 tag. */
    private static byte[] adtsStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I'); out.write('D'); out.write('3'); out.write(4); out.write(0); out.write(0);
        out.write(0); out.write(0); out.write(0); out.write(5);
        out.write(new byte[5], 0, 5);
        for (int frame = 0; frame < 5; frame++) {
            int length = 400;
            byte[] header = {(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
            out.write(header, 0, header.length);
            out.write(new byte[length - header.length], 0, length - header.length);
        }
        return out.toByteArray();
    }

    /** Five MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz (417 bytes each, no padding). */
    private static byte[] mp3Stream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int frame = 0; frame < 5; frame++) {
            byte[] body = new byte[417];
            body[0] = (byte) 0xFF;
            body[1] = (byte) 0xFB;
            body[2] = (byte) 0x90;
            body[3] = (byte) 0x00;
            out.write(body, 0, body.length);
        }
        return out.toByteArray();
    }

    /** Five AC-3 frames at 48 kHz, frmsizecod 16 (128 kbit/s: 512 bytes each). */
    private static byte[] ac3Stream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int frame = 0; frame < 5; frame++) {
            byte[] body = new byte[512];
            body[0] = 0x0B;
            body[1] = 0x77;
            body[4] = 0x10;
            body[5] = (byte) (8 << 3);
            out.write(body, 0, body.length);
        }
        return out.toByteArray();
    }

    private static byte[] fmp4Stream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ftyp = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', '6', 0, 0, 0, 1};
        byte[] moof = {0, 0, 0, 8, 'm', 'o', 'o', 'f'};
        out.write(ftyp, 0, ftyp.length);
        out.write(moof, 0, moof.length);
        return out.toByteArray();
    }

    @Test
    public void adtsIsFoundBehindId3AndOnlyByTheAdtsSniffer() throws IOException {
        byte[] adts = adtsStream();
        assertTrue(sniff(new AdtsStreamExtractor(), adts));
        assertFalse(sniff(new Ac3StreamExtractor(), adts));
    }

    @Test
    public void mpegAudioFramesChainByHeaderFrameSize() throws IOException {
        assertTrue(sniff(new MpegAudioExtractor(0L), mp3Stream()));
        assertFalse(sniff(new MpegAudioExtractor(0L), new byte[2048]));
        assertFalse(sniff(new AdtsStreamExtractor(), mp3Stream()));
        // MPEG-1 layer III, 128 kbit/s: 417 bytes at 44.1 kHz, 384 at 48 kHz; bitrate index 15 is invalid.
        assertEquals(417, MpegAudioExtractor.frameSize(0xFFFB9000));
        assertEquals(384, MpegAudioExtractor.frameSize(0xFFFB9400));
        assertEquals(-1, MpegAudioExtractor.frameSize(0xFFFBF000));
    }

    @Test
    public void ac3FramesChainBySyncFrameSize() throws IOException {
        assertTrue(sniff(new Ac3StreamExtractor(), ac3Stream()));
        // 48 kHz: frmsizecod 16 is 128 kbit/s (512 bytes), 8 is 64 kbit/s (256 bytes); fscod 3 is reserved.
        assertEquals(512, Ac3StreamExtractor.syncFrameSize(new byte[] {0x0B, 0x77, 0, 0, 0x10, 0x40}));
        assertEquals(256, Ac3StreamExtractor.syncFrameSize(new byte[] {0x0B, 0x77, 0, 0, 0x08, 0x40}));
        assertEquals(-1, Ac3StreamExtractor.syncFrameSize(new byte[] {0x0B, 0x77, 0, 0, (byte) 0xD0, 0x40}));
    }

    @Test
    public void fragmentedMp4NeedsAKnownBrandAndAMoof() throws IOException {
        byte[] fmp4 = fmp4Stream();
        assertTrue(sniff(new FragmentedMp4Parser(0, null, null, null), fmp4));
        fmp4[8] = 'x';
        assertFalse(sniff(new FragmentedMp4Parser(0, null, null, null), fmp4));
    }

    @Test
    public void webvttWithAndWithoutByteOrderMark() throws IOException {
        byte[] plain = "WEBVTT\n\n00:00.000 --> 00:01.000\nhi\n".getBytes(StandardCharsets.UTF_8);
        assertTrue(sniff(new WebvttSegmentExtractor("en", null), plain));
        byte[] bom = new byte[plain.length + 3];
        bom[0] = (byte) 0xEF;
        bom[1] = (byte) 0xBB;
        bom[2] = (byte) 0xBF;
        System.arraycopy(plain, 0, bom, 3, plain.length);
        assertTrue(sniff(new WebvttSegmentExtractor("en", null), bom));
        assertFalse(sniff(new WebvttSegmentExtractor("en", null), adtsStream()));
    }
}
