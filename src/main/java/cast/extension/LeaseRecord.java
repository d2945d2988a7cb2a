package cast.extension;

/** Status 1 is alive, 2 pinned, 3 in grace after release. */
public final class LeaseRecord {
    public int status = 1;
    /**
     * Long.MAX_VALUE marks a pinned lease that never expires.
     */
    public long expiresAt;

    public LeaseRecord(long expiresAt) {
        this.expiresAt = expiresAt;
    }

}
