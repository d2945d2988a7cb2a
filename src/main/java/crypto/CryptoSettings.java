package crypto;

/** What a codec needs to decrypt a DRM session's samples. */
public final class CryptoSettings {

    public final byte[] sessionId;

    public CryptoSettings(byte[] sessionId) {
        this.sessionId = sessionId;
    }
}
