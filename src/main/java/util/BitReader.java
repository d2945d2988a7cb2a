package util;

/** Reads bits, most significant first, from a byte array; positions are in bits. */
public final class BitReader {
    public byte[] data = new byte[0];
    public int limit;
    public int bitPosition;

    /** Reads from data[0, limit) starting at the first bit. */
    public void setData(int limit, byte[] data) {
        this.data = data;
        this.limit = limit;
        this.bitPosition = 0;
    }

    public void skip(int bytes) {
        bitPosition += bytes * 8;
    }

    public void skipBits(int bits) {
        bitPosition += bits;
    }

    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int index = bitPosition >> 3;
            if (index >= limit) {
                throw new IllegalStateException("read past the end: bit " + bitPosition + " of " + limit * 8);
            }
            value = (value << 1) | ((data[index] >> (7 - (bitPosition & 7))) & 1);
            bitPosition++;
        }
        return value;
    }
}
