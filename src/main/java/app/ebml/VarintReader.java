/*
 * Reads EBML-style variable-length integers, where the leading set bit of the first byte gives the
 * total byte count. State 1 records that the first byte and its length are already held in buffer,
 * and every completed or rejected read resets it to 0.
 */
package app.ebml;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

public final class VarintReader {
    public static final long[] LENGTH_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    public final byte[] buffer = new byte[8];
    public int state;
    public int length;

    /**
     * Joins the bytes big-endian after optionally clearing the length marker; 0x40 0x7F with read
     * 2 gives 127 with removal and 0x407F without.
     */
    public static long assemble(byte[] marker, int read, boolean removeMarker) {
        long j = marker[0] & 0xFF;
        if (removeMarker) {
            j &= ~LENGTH_MASKS[read - 1];
        }
        for (int i = 1; i < read; i++) {
            j = (j << 8) | (marker[i] & 0xFF);
        }
        return j;
    }

    /**
     * Returns the 1-based position of the highest set bit of the byte, or -1 for zero; 0x40 gives
     * 2.
     */
    public static int lengthOf(int mask) {
        for (int i = 0; i < 8; i++) {
            if ((LENGTH_MASKS[i] & mask) != 0) {
                return i + 1;
            }
        }
        return -1;
    }

    public final long readVarint(ExtractorInput input, boolean allowEndOfStream, boolean removeMarker, int maxAllowedLength) throws IOException {
        if (this.state == 0) {
            // Returns -1 when the first byte is not available.
            if (!input.t(this.buffer, 0, 1, allowEndOfStream)) {
                return -1L;
            }
            int parsedLength = lengthOf(this.buffer[0] & 0xFF);
            this.length = parsedLength;
            if (parsedLength == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            }
            this.state = 1;
        }
        int varintLength = this.length;
        // An over-long varint yields -2 with state reset, leaving the remaining bytes unread.
        if (varintLength > maxAllowedLength) {
            this.state = 0;
            return -2L;
        }
        if (varintLength != 1) {
            input.S(this.buffer, 1, varintLength - 1);
        }
        this.state = 0;
        return assemble(this.buffer, this.length, removeMarker);
    }
}
