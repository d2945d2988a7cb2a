package app.playback;

/**
 * One chunk of 16-bit PCM for the RTSP audio pipeline, taken from a {@link BufferPool} and given
 * back with {@link #recycle()}. length is the number of valid bytes in data; ptsUs the
 * presentation time of the first frame; offsetUs the clock offset in force when it was filled.
 */
public final class PooledBuffer {
    public final BufferPool pool;
    public final byte[] data;
    public int length;
    public int sampleRate;
    public int channels = 1;
    /** Bytes per sample (2 for 16-bit PCM). */
    public int sampleWidth = 2;
    public long ptsUs;
    public long offsetUs;
    public long generation;
    public boolean recycled;

    public PooledBuffer(BufferPool pool, int capacity) {
        this.pool = pool;
        this.data = new byte[Math.max(0, capacity)];
    }

    /** An unpooled buffer wrapping data, as the AAC decoder hands its output over. */
    public PooledBuffer(byte[] data, long ptsUs, int sampleRate, int channels, long generation) {
        this.pool = null;
        this.data = data;
        this.length = data.length;
        this.ptsUs = ptsUs;
        this.sampleRate = sampleRate;
        this.channels = Math.max(1, channels);
        this.generation = generation;
    }

    public void reset(int length, int sampleRate, int channels, long ptsUs, long offsetUs) {
        this.length = Math.max(0, Math.min(length, data.length));
        this.sampleRate = sampleRate;
        this.channels = Math.max(1, channels);
        this.ptsUs = ptsUs;
        this.offsetUs = offsetUs;
        this.recycled = false;
    }

    public int frameSize() {
        return Math.max(1, channels * sampleWidth);
    }

    public int frameCount() {
        return length / frameSize();
    }

    /** Duration of the valid bytes; 0 when the sample rate is unknown. */
    public long durationUs() {
        return sampleRate <= 0 ? 0L : frameCount() * 1_000_000L / sampleRate;
    }

    /** Returns the buffer to its pool once; later calls do nothing. */
    public void recycle() {
        if (pool == null) {
            recycled = true;
            return;
        }
        synchronized (pool) {
            if (recycled) {
                return;
            }
            recycled = true;
            length = 0;
            pool.giveBack(this);
        }
    }
}
