package mpeg;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

import java.io.IOException;

import media.extractor.SniffSupport;

/**
 * Recognises MPEG audio (MP1/MP2/MP3): four frames in a row with matching headers, found within
 * the first 32 KiB after any ID3 tags.
 */
public final class MpegAudioExtractor implements Extractor {

    /** Headers of one stream agree in these bits (version, layer, sampling rate, ...). */
    static final int HEADER_MASK = 0xFFFE0C00;

    static final int SNIFF_SEARCH_LIMIT = 32 * 1024;

    static final int[] SAMPLING_RATE_V1 = {44100, 48000, 32000};
    static final int[] BITRATE_V1_L1 = {32000, 64000, 96000, 128000, 160000, 192000, 224000,
        256000, 288000, 320000, 352000, 384000, 416000, 448000};
    static final int[] BITRATE_V2_L1 = {32000, 48000, 56000, 64000, 80000, 96000, 112000,
        128000, 144000, 160000, 176000, 192000, 224000, 256000};
    static final int[] BITRATE_V1_L2 = {32000, 48000, 56000, 64000, 80000, 96000, 112000,
        128000, 160000, 192000, 224000, 256000, 320000, 384000};
    static final int[] BITRATE_V1_L3 = {32000, 40000, 48000, 56000, 64000, 80000, 96000,
        112000, 128000, 160000, 192000, 224000, 256000, 320000};
    static final int[] BITRATE_V2 = {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000,
        80000, 96000, 112000, 128000, 144000, 160000};

    /** Timestamp of the first sample, in microseconds (0 here). */
    public final long forcedFirstSampleTimestampUs;

    public ExtractorOutput output;

    public MpegAudioExtractor(long forcedFirstSampleTimestampUs) {
        this.forcedFirstSampleTimestampUs = forcedFirstSampleTimestampUs;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        int id3Bytes = input.c() == 0 ? SniffSupport.skipId3Tags(input) : 0;
        byte[] scratch = new byte[4];
        int validFrames = 0;
        int candidateHeader = 0;
        int searchedBytes = 0;
        while (true) {
            long length = input.b();
            boolean ended = length != -1 && input.H() > length - 4;
            if (ended || !SniffSupport.tryPeek(input, scratch, 4)) {
                return validFrames > 0;
            }
            int header = SniffSupport.u32(scratch, 0);
            int frameSize;
            if ((candidateHeader != 0 && (header & HEADER_MASK) != (candidateHeader & HEADER_MASK))
                    || (frameSize = frameSize(header)) == -1) {
                if (searchedBytes++ == SNIFF_SEARCH_LIMIT) {
                    return false;
                }
                validFrames = 0;
                candidateHeader = 0;
                input.e();
                input.T(id3Bytes + searchedBytes);
            } else {
                validFrames++;
                if (validFrames == 1) {
                    candidateHeader = header;
                } else if (validFrames == 4) {
                    return true;
                }
                input.T(frameSize - 4);
            }
        }
    }

    /** Size in bytes of the frame with this 32-bit header, or -1 when it is no valid header. */
    public static int frameSize(int header) {
        if ((header & 0xFFE00000) != 0xFFE00000) {
            return -1;
        }
        int version = (header >>> 19) & 3;
        int layer = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 15;
        int samplingRateIndex = (header >>> 10) & 3;
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || samplingRateIndex == 3) {
            return -1;
        }
        int samplingRate = SAMPLING_RATE_V1[samplingRateIndex];
        if (version == 2) {
            samplingRate /= 2;
        } else if (version == 0) {
            samplingRate /= 4;
        }
        int padding = (header >>> 9) & 1;
        if (layer == 3) {
            int bitrate = version == 3 ? BITRATE_V1_L1[bitrateIndex - 1] : BITRATE_V2_L1[bitrateIndex - 1];
            return (12 * bitrate / samplingRate + padding) * 4;
        }
        int bitrate;
        if (version == 3) {
            bitrate = layer == 2 ? BITRATE_V1_L2[bitrateIndex - 1] : BITRATE_V1_L3[bitrateIndex - 1];
            return 144 * bitrate / samplingRate + padding;
        }
        bitrate = BITRATE_V2[bitrateIndex - 1];
        return (layer == 1 ? 72 : 144) * bitrate / samplingRate + padding;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }
}
