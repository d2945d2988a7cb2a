package commands;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

import java.io.IOException;

import media.extractor.SniffSupport;

/**
 * Recognises raw (E-)AC-3 streams: four sync frames (sync word 0x0B77) in a row, each where the
 * previous one's size says, within the first 8 KiB after any ID3 tags.
 */
public final class Ac3StreamExtractor implements Extractor {

    static final int[] BITRATE_BY_HALF_FRMSIZECOD = {
        32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};

    static final int[] SYNCFRAME_SIZE_WORDS_BY_HALF_FRMSIZECOD_44_1 = {
        69, 87, 104, 121, 139, 174, 208, 243, 278, 348, 417, 487, 557, 696, 835, 975, 1114, 1253, 1393};

    public ExtractorOutput output;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        int startPosition = SniffSupport.skipId3Tags(input);
        int headerPosition = startPosition;
        int validFrames = 0;
        byte[] header = new byte[6];
        while (true) {
            input.R(header, 0, 6);
            if (SniffSupport.u16(header, 0) != 0x0B77) {
                validFrames = 0;
                input.e();
                if (++headerPosition - startPosition >= SniffSupport.MAX_SNIFF_BYTES) {
                    return false;
                }
                input.T(headerPosition);
            } else {
                if (++validFrames >= 4) {
                    return true;
                }
                int frameSize = syncFrameSize(header);
                if (frameSize < 6) {
                    return false;
                }
                input.T(frameSize - 6);
            }
        }
    }

    /** Size in bytes of the sync frame whose first six bytes are given, or -1 when invalid. */
    public static int syncFrameSize(byte[] header) {
        boolean eac3 = ((header[5] & 0xF8) >> 3) > 10;
        if (eac3) {
            int frmsiz = ((header[2] & 0x07) << 8) | (header[3] & 0xFF);
            return (frmsiz + 1) * 2;
        }
        int fscod = (header[4] & 0xC0) >> 6;
        int frmsizecod = header[4] & 0x3F;
        int half = frmsizecod / 2;
        if (fscod == 3 || half >= BITRATE_BY_HALF_FRMSIZECOD.length) {
            return -1;
        }
        if (fscod == 1) {
            // 44.1 kHz frames alternate between two sizes.
            return 2 * (SYNCFRAME_SIZE_WORDS_BY_HALF_FRMSIZECOD_44_1[half] + (frmsizecod % 2));
        }
        int bitrateKbps = BITRATE_BY_HALF_FRMSIZECOD[half];
        return fscod == 2 ? bitrateKbps * 6 : bitrateKbps * 4;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }
}
