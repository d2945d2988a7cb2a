package app.util;

/** A fixed-capacity run of bits, filled most significant bit first (the QR data stream). */
public final class BitBuffer {
    public final Object bits;
    public final int kind;
    public int size;

    public BitBuffer(int capacity, int kind) {
        this.bits = new boolean[capacity];
        this.kind = kind;
    }

    /** Appends the low count bits of value; throws when they do not fit. */
    public void appendBits(int value, int count) {
        boolean[] data = (boolean[]) bits;
        if (count < 0 || count > 31 || size + count > data.length) {
            throw new IllegalArgumentException("QR data exceeds capacity");
        }
        for (int i = count - 1; i >= 0; i--) {
            data[size++] = ((value >>> i) & 1) != 0;
        }
    }
}
