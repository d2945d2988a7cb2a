package app.castplayer;

/**
 * A byte array read from front to back: {@link #data} holds the bytes, {@link #position} is the
 * next byte to read and {@link #limit} the end of the valid bytes. Multi-byte values are big-endian
 * unless the name says otherwise.
 */
public class ByteHolder {

    public byte[] data;

    public int position;

    public int limit;

    public ByteHolder() {
        this.data = Util.EMPTY_BYTE_ARRAY;
    }

    public ByteHolder(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    public ByteHolder(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    /** Makes room for {@code limit} bytes (reusing the array when it is large enough) and rewinds. */
    public void reset(int limit) {
        reset(limit, data.length < limit ? new byte[limit] : data);
    }

    /** Wraps {@code data} with {@code limit} valid bytes and rewinds. */
    public void reset(int limit, byte[] data) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    public void resetData(int limit, byte[] data) {
        reset(limit, data);
    }

    public void setData(int limit, byte[] data) {
        reset(limit, data);
    }

    /** Grows data to at least capacity bytes, keeping its contents. */
    public void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            data = java.util.Arrays.copyOf(data, capacity);
        }
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setLimit(int limit) {
        Assertions.checkArgument(limit >= 0 && limit <= data.length);
        this.limit = limit;
    }

    public void setPosition(int position) {
        Assertions.checkArgument(position >= 0 && position <= limit);
        this.position = position;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public int peekUnsignedByte() {
        return data[position] & 0xFF;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public byte readByte() {
        return data[position++];
    }

    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public short readShort() {
        return (short) readUnsignedShort();
    }

    public long readUnsignedInt() {
        return ((long) readUnsignedByte() << 24) | ((long) readUnsignedByte() << 16)
                | ((long) readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() {
        return (int) readUnsignedInt();
    }

    public int readUnsignedInt24() {
        return (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /** Reads 4 bytes of 7 bits each (the top bit of each is ignored), as ID3 sizes are written. */
    public int readSynchSafeInt() {
        return (readUnsignedByte() & 0x7F) << 21 | (readUnsignedByte() & 0x7F) << 14
                | (readUnsignedByte() & 0x7F) << 7 | (readUnsignedByte() & 0x7F);
    }

    public long readLittleEndianUnsignedInt() {
        return readUnsignedByte() | ((long) readUnsignedByte() << 8)
                | ((long) readUnsignedByte() << 16) | ((long) readUnsignedByte() << 24);
    }

    /** Reads an unsigned int that must fit in a signed int. */
    public int readUnsignedIntToInt() {
        int value = readInt();
        if (value < 0) {
            throw new IllegalStateException("Top bit not zero: " + value);
        }
        return value;
    }

    public long readLong() {
        return (readUnsignedInt() << 32) | readUnsignedInt();
    }

    /** Reads an unsigned long that must fit in a signed long. */
    public long readUnsignedLong() {
        long value = readLong();
        if (value < 0) {
            throw new IllegalStateException("Top bit not zero: " + value);
        }
        return value;
    }

    /** Reads a value written in UTF-8's variable-length form (1 to 7 bytes). */
    public long readUtf8EncodedLong() {
        long value = data[position];
        int length = 0;
        for (int j = 7; j >= 0; j--) {
            if ((value & (1 << j)) == 0) {
                if (j < 6) {
                    value &= (1 << j) - 1;
                    length = 7 - j;
                } else if (j == 7) {
                    length = 1;
                }
                break;
            }
        }
        if (length == 0) {
            throw new NumberFormatException("Invalid UTF-8 sequence first byte: " + value);
        }
        for (int i = 1; i < length; i++) {
            int x = data[position + i];
            if ((x & 0xC0) != 0x80) {
                throw new NumberFormatException("Invalid UTF-8 sequence continuation byte: " + value);
            }
            value = (value << 6) | (x & 0x3F);
        }
        position += length;
        return value;
    }

    /** The next length bytes decoded with charset; the position moves past them. */
    public String readString(int length, java.nio.charset.Charset charset) {
        String value = new String(data, position, length, charset);
        position += length;
        return value;
    }
}
