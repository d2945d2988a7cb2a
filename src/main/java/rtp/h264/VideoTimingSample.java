package rtp.h264;

/**
 * Turns 32-bit media timestamps into sample times in microseconds: started is cleared on every
 * seek; the first timestamp after that is the base, and later ones are unwrapped past 2^32 by
 * their signed 32-bit distance from the previous one.
 */
public final class VideoTimingSample {
    public boolean started;
    public long lastTimestamp;
    public long ticks;

    public VideoTimingSample(boolean started) {
        this.started = started;
    }

    /**
     * startTimeOffsetUs plus the time from firstTimestamp to timestamp at clockRate ticks per
     * second. For example, 90000 ticks at 90 kHz add 1,000,000 µs.
     */
    public long computeTimestamp(int clockRate, long startTimeOffsetUs, long timestamp, long firstTimestamp) {
        if (!started) {
            started = true;
            lastTimestamp = timestamp;
            ticks = (int) (timestamp - firstTimestamp);
        } else {
            ticks += (int) (timestamp - lastTimestamp);
            lastTimestamp = timestamp;
        }
        long seconds = ticks / clockRate;
        long remainder = ticks % clockRate;
        return startTimeOffsetUs + seconds * 1_000_000L + remainder * 1_000_000L / clockRate;
    }
}
