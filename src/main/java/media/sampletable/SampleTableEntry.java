package media.sampletable;

/** One sample of an MP4 sample table: where it is in the file, how big, when it plays, its flags. */
public final class SampleTableEntry {

    public final long offset;

    public final int size;

    public final long timeUs;

    /** Sample flags (1: sync sample). */
    public final int flags;

    public SampleTableEntry(long offset, int size, long timeUs, int flags) {
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
    }
}
