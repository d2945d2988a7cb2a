package app.playlist;

/** One media segment of a media playlist. */
public final class MediaProgress extends Segment {
    public MediaProgress(long relativeStartTimeUs, long durationUs) {
        super(relativeStartTimeUs, durationUs);
    }
}
