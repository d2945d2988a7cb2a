package app.cast;

/** Pool size setting; a size of zero falls back to 3. */
public final class PoolSize {
    public static final PoolSize DEFAULT = new PoolSize(4, 0L);
    public final int size;
    /**
     * Only zero maps to 3. Negative sizes are kept as given.
     */
    public PoolSize(int s, long t) { size = s == 0 ? 3 : s; Math.max(0L, t); }
}
