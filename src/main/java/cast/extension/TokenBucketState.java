package cast.extension;

/** Token bucket state for one key; guarded by the owning {@link SsdpMessage}. */
public final class TokenBucketState {
    public double      tokens     = 1d; // starts full
    /**
     * -1 means never refilled; the first acquire sets the time without adding tokens.
     */
    public long        lastRefill = -1L;
}
