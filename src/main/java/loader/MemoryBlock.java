package loader;

/** A piece of sample memory: offset bytes into data. */
public final class MemoryBlock {

    public final byte[] data;

    public final int offset;

    public MemoryBlock(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
