package media.sampletable;

/** The default sample values of a track fragment: description index, duration, size and flags. */
public final class MediaProgress {

    public final int sampleDescriptionIndex;

    public final int duration;

    public final int size;

    public final int flags;

    public MediaProgress(int sampleDescriptionIndex, int duration, int size, int flags) {
        this.sampleDescriptionIndex = sampleDescriptionIndex;
        this.duration = duration;
        this.size = size;
        this.flags = flags;
    }
}
