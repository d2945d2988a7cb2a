package app.playback;

/** Reads bits from a byte array, most significant bit first (as H.264 and AAC headers store them). */
public final class BitReader {

    public final byte[] data;

    /** The next bit to read, counted from the start of data. */
    public int bitOffset;

    public BitReader(byte[] data) {
        this.data = data;
    }

    /** Reads numBits (0 to 32) bits as an unsigned value. */
    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = (data[bitOffset >> 3] >> (7 - (bitOffset & 7))) & 1;
            value = (value << 1) | bit;
            bitOffset++;
        }
        return value;
    }

    /** The same as {@link #readBits}. */
    public int read(int numBits) {
        return readBits(numBits);
    }

    /** An Exp-Golomb coded unsigned value. */
    public int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (readBits(1) == 0) {
            leadingZeros++;
        }
        return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }

    /** An Exp-Golomb coded signed value: 1, -1, 2, -2 ... for codes 1, 2, 3, 4 ... */
    public int readSignedExpGolomb() {
        int code = readUnsignedExpGolomb();
        return ((code % 2) == 0 ? -1 : 1) * ((code + 1) / 2);
    }
}
