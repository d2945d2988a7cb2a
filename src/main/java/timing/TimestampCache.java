package timing;

/**
 * Last AudioTrack timestamp query of an RTSP audio pipeline: when it was taken (sampledAtNanos,
 * Long.MIN_VALUE before the first), the frame position it reported (Long.MIN_VALUE when the query
 * failed or was rejected) and its nanoTime in value.
 *
 * <p>The same record also unwraps the 32-bit playback head: {@link #update} keeps the 64-bit head
 * in value.
 */
public final class TimestampCache {
    public long sampledAtNanos = Long.MIN_VALUE;
    public long framePosition = Long.MIN_VALUE;
    public long value;
    /** Head role: last raw reading (Long.MIN_VALUE before the first) and frames added by wraps. */
    public long lastRaw = Long.MIN_VALUE;
    public long wrapOffset;

    /**
     * Takes an unsigned 32-bit head reading; true when it wrapped past 2^32. A lower reading while
     * not playing is a device restart, not a wrap: the count starts over from it.
     */
    public boolean update(long raw, boolean playing) {
        boolean wrapped = false;
        if (lastRaw != Long.MIN_VALUE && raw < lastRaw) {
            if (playing) {
                wrapOffset += 1L << 32;
                wrapped = true;
            } else {
                wrapOffset = 0L;
            }
        }
        lastRaw = raw;
        value = wrapOffset + raw;
        return wrapped;
    }

    public void reset() {
        sampledAtNanos = Long.MIN_VALUE;
        framePosition = Long.MIN_VALUE;
        value = 0L;
        lastRaw = Long.MIN_VALUE;
        wrapOffset = 0L;
    }
}
