/*
 * Tracks a generation number, starting at 1, that callers compare and advance.
 */
package app.playback;

public final class SequenceCounter {
    public volatile long generation = 1L;

    public final boolean matches(long generation) { return this.generation == generation; }
    public final synchronized void advance() { generation++; }
}
