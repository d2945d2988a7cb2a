package discovery;

/**
 * One parsed M-SEARCH: its MX in seconds (the reply jitter bound), its search target and
 * whether MAN was "ssdp:discover", without which no reply is sent.
 */
public final class FinderConfig {
    public final int jitter;
    public final Object source;
    public final boolean active;

    public FinderConfig(int jitter, String source, boolean active) {
        this.jitter = jitter;
        this.source = source;
        this.active = active;
    }
}
