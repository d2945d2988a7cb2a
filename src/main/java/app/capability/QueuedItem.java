/*
 * Immutable pairing of a player adapter with a media generation and a capability config.
 */
package app.capability;

public final class QueuedItem {
    public final PlayerAdapter adapter;
    public final long mediaGeneration;
    public final CapabilityConfig config;

    public QueuedItem(PlayerAdapter adapter, long j, CapabilityConfig FrameReader) {
        this.adapter = adapter;
        this.mediaGeneration = j;
        this.config = FrameReader;
    }
}
