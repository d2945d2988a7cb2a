package app.mirror;

/**
 * Holds private copies of the AirPlay session key and IV.
 */
public final class KeyPair2 {

    public final byte[] key;
    public final byte[] iv;

    /**
     * Wraps the key material by defensive copy.
     */
    public KeyPair2(byte[] key, byte[] iv) {
        // Copies so that later writes to the caller's arrays never reach this pair.
        this.key = key.clone();
        this.iv = iv.clone();
    }
}
