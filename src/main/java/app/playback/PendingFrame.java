package app.playback;

/**
 * A small record picked by constructor: the timing anchor of the sample queue (presentationUs,
 * sample rate in bufferIndex, frame size in flags); a recorded key-down (downTime in
 * presentationUs, key code in bufferIndex, device id in flags), matched by the key-up; or a
 * repair range of a reorder buffer (base time in presentationUs, first slot in output, slot count
 * in outputIndex).
 */
public final class PendingFrame {

    public long presentationUs = -1L;

    public int bufferIndex = -1;

    public int flags = -1;

    public int output;

    public int outputIndex;

    /** Nothing recorded. */
    public PendingFrame() {
    }

    public PendingFrame(long presentationUs, int bufferIndex, int flags) {
        this.presentationUs = presentationUs;
        this.bufferIndex = bufferIndex;
        this.flags = flags;
    }

    public PendingFrame(long streamId, long baseTime, int output, int outputIndex) {
        this.presentationUs = baseTime;
        this.output = output;
        this.outputIndex = outputIndex;
    }

    /** Forgets the recorded key-down. */
    public void clear() {
        presentationUs = -1L;
        bufferIndex = -1;
        flags = -1;
    }

    /**
     * Whether a key-up belongs to the recorded key-down (same key, device and down time) and was
     * not cancelled. A matching up consumes the record.
     */
    public boolean consumeIfMatches(int keyCode, int deviceId, long downTime, boolean canceled) {
        boolean matches = bufferIndex == keyCode && flags == deviceId && presentationUs == downTime;
        if (matches) {
            clear();
        }
        return matches && !canceled;
    }
}
