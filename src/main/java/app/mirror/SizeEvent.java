package app.mirror;

/**
 * The latest video size and presentation state of a mirror session.
 */
public final class SizeEvent extends TimedEvent {

    public final int width;
    public final int height;
    /**
     * False pauses a playing mirror. True resumes it, and presented picks the reported event name.
     */
    public final boolean submitted;
    public final boolean presented;

    public SizeEvent(long generation, long timestamp, int width, int height, boolean submitted, boolean presented) {
        // The flag is always false for size events.
        super(generation, timestamp, false);
        this.width = width;
        this.height = height;
        this.submitted = submitted;
        this.presented = presented;
    }
}
