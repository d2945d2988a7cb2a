/*
 * Immutable limit and window, each clamped to at least zero; the observed time is clamped but not
 * stored.
 */
package cast.extension;

public final class Budget {
    public static final Budget EMPTY = new Budget(0L, 0, 0);

    public final int limit;
    public final int window;

    public Budget(long observedAtMillis, int limit, int window) {
        this.limit = Math.max(0, limit);
        this.window = Math.max(0, window);
        Math.max(0L, observedAtMillis);
    }

}
