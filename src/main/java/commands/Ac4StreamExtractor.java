package commands;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

import java.io.IOException;

import media.extractor.SniffSupport;

/**
 * Recognises raw AC-4 streams: four sync frames (sync word 0xAC40, or 0xAC41 with a CRC) in a
 * row within the first 8 KiB after any ID3 tags.
 */
public final class Ac4StreamExtractor implements Extractor {

    public ExtractorOutput output;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        int startPosition = SniffSupport.skipId3Tags(input);
        int headerPosition = startPosition;
        int validFrames = 0;
        byte[] header = new byte[7];
        while (true) {
            input.R(header, 0, 7);
            int syncWord = SniffSupport.u16(header, 0);
            if (syncWord != 0xAC40 && syncWord != 0xAC41) {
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
                int frameSize = syncFrameSize(header, syncWord);
                if (frameSize < 7) {
                    return false;
                }
                input.T(frameSize - 7);
            }
        }
    }

    /** Size in bytes of the sync frame, header (and CRC) included. */
    public static int syncFrameSize(byte[] header, int syncWord) {
        int headerSize = 4;
        int frameSize = SniffSupport.u16(header, 2);
        if (frameSize == 0xFFFF) {
            frameSize = ((header[4] & 0xFF) << 16) | ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
            headerSize += 3;
        }
        if (syncWord == 0xAC41) {
            headerSize += 2;
        }
        return frameSize + headerSize;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }
}
