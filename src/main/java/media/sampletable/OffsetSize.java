/*
 * Immutable pair of a long offset and an int size.
 */
package media.sampletable;

public final class OffsetSize {
    public final long offset;
    public final int size;

    public OffsetSize(long offset, int size) {
        this.offset = offset;
        this.size = size;
    }
}
