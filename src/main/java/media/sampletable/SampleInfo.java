/*
 * Immutable record of a sample's offset, its size and whether it is a key frame.
 */
package media.sampletable;

// Sample metadata
public final class SampleInfo {
    public final boolean keyFrame;
    public final long offset;
    public final int size;

    public SampleInfo(long offset, int size, boolean keyFrame) {
        this.offset = offset;
        this.keyFrame = keyFrame;
        this.size = size;
    }
}
