package media.extractor;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.EOFException;
import java.io.IOException;

/** Helpers the format sniffers share; all of them only peek at the input. */
public final class SniffSupport {

    /** How far a sniffer searches for its first sync word. */
    public static final int MAX_SNIFF_BYTES = 8 * 1024;

    private SniffSupport() {
    }

    /** Big-endian unsigned 16-bit value at offset. */
    public static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /** Big-endian 32-bit value at offset. */
    public static int u32(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Peeks past any ID3v2 tags at the start (each a 10-byte header with a synchsafe size) and
     * leaves the peek position just after them. Returns how many bytes they take. A stream shorter
     * than a tag header throws EOFException.
     */
    public static int skipId3Tags(ExtractorInput input) throws IOException {
        byte[] header = new byte[10];
        int total = 0;
        input.e();
        while (true) {
            input.R(header, 0, 10);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                break;
            }
            int length = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14)
                    | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
            total += 10 + length;
            input.T(length);
        }
        input.e();
        input.T(total);
        return total;
    }

    /** Peeks length bytes, or false when the input ends first (no exception). */
    public static boolean tryPeek(ExtractorInput input, byte[] buffer, int length) throws IOException {
        try {
            return input.C(buffer, 0, length, true);
        } catch (EOFException e) {
            return false;
        }
    }
}
