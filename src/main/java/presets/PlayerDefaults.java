package presets;

import transport.MediaTransport;

/** The player settings a receiver starts with. */
public final class PlayerDefaults {
    /** Default live mode and the player's own transport choice. */
    public static final MediaTransport DEFAULT = new MediaTransport(1, 1);

    private PlayerDefaults() {
    }
}
