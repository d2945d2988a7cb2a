package transport;

/**
 * The live transport a receiver runtime gives each new playback session: the live mode (1 default,
 * 2 low latency) and the transport strategy (1 player default, 2 force TCP, 3 force UDP, 4 UDP then
 * TCP), the codes of the session's LiveTransportConfig.
 */
public final class MediaTransport {
    public final int mode;
    public final int strategy;

    /** A code of 0 is read as 1, the default. */
    public MediaTransport(int mode, int strategy) {
        this.mode = mode == 0 ? 1 : mode;
        this.strategy = strategy == 0 ? 1 : strategy;
    }
}
