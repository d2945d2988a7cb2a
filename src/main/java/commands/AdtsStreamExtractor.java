package commands;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

import java.io.IOException;

import media.extractor.SniffSupport;

/**
 * Recognises AAC in ADTS frames: at least four frames in a row (sync 0xFFF, layer 0) that
 * together hold more than 188 bytes, found within the first 8 KiB after any ID3 tags.
 */
public final class AdtsStreamExtractor implements Extractor {

    public ExtractorOutput output;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        int startPosition = SniffSupport.skipId3Tags(input);
        int headerPosition = startPosition;
        int validFrames = 0;
        int validFramesSize = 0;
        byte[] scratch = new byte[4];
        while (true) {
            input.R(scratch, 0, 2);
            if ((SniffSupport.u16(scratch, 0) & 0xFFF6) != 0xFFF0) {
                validFrames = 0;
                validFramesSize = 0;
                input.e();
                if (++headerPosition - startPosition >= SniffSupport.MAX_SNIFF_BYTES) {
                    return false;
                }
                input.T(headerPosition);
            } else {
                if (++validFrames >= 4 && validFramesSize > 188) {
                    return true;
                }
                // The 13-bit frame length starts at bit 30 of the header.
                input.R(scratch, 0, 4);
                int frameSize = ((scratch[1] & 0x03) << 11) | ((scratch[2] & 0xFF) << 3) | ((scratch[3] & 0xE0) >> 5);
                if (frameSize <= 6) {
                    return false;
                }
                input.T(frameSize - 6);
                validFramesSize += frameSize;
            }
        }
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }
}
