/*
 * Issues generation numbers from a counter that rises by one per issue, each bound to a caller
 * token and a tag object. matches succeeds only for the latest generation with the same token and
 * the identical tag, and never for generation 0. All methods lock the guard, and clear resets the
 * token and tag but leaves the generations.
 */
package app.cache.net;

public final class GenerationGuard {
    public long activeGeneration;
    public long counter;
    public long lastGeneration;
    public Object tag;
    public long token;

    public final synchronized boolean matches(long l, long l2, Object object) {
        if (l == 0L) {
            return false;
        }
        if (this.lastGeneration != l) return false;
        if (this.token != l2) return false;
        if (this.tag != object) return false;
        return true;
    }

    public final synchronized long issue(long l, Object object) {
        long l2 = this.counter + 1L;
        this.counter = l2;
        this.lastGeneration = l2;
        this.activeGeneration = l2;
        this.token = l;
        this.tag = object;
        return l2;
    }

    public final synchronized void clear() {
        this.token = 0L;
        this.tag = null;
    }
}
