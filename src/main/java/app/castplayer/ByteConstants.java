package app.castplayer;

/** Shared byte constants. */
public final class ByteConstants {

    /** The Annex-B start code written before each NAL unit. */
    public static final byte[] PAYLOAD_PREFIX = {0, 0, 0, 1};

    private ByteConstants() {
    }
}
