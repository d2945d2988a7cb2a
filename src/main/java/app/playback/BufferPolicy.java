/*
 * Holds an immutable buffer setup: a channel count, an enabled flag and three sizes that the
 * constructor raises to at least 1.
 */
package app.playback;

public final class BufferPolicy {
    public final int channels;
    public final boolean enabled;
    public final long minBuffer;
    public final long maxBuffer;
    public final long window;

    public BufferPolicy(int channels, boolean enabled, long minBuffer, long maxBuffer, long window) {
        this.channels = channels;
        this.enabled = enabled;
        // Zero or negative sizes are stored as 1, so a minBuffer of -5 reads back as 1; channels
        // is kept unchecked.
        this.minBuffer = Math.max(1L, minBuffer);
        this.maxBuffer = Math.max(1L, maxBuffer);
        this.window = Math.max(1L, window);
    }
}
