package extractor;

/** The encryption of a track's samples: key id, cipher mode and the encrypted/skipped block pattern. */
public final class EncryptionBox {
    public final int cryptoMode;
    public final byte[] keyId;
    public final int encryptedBlocks;
    public final int skipBlocks;

    public EncryptionBox(int cryptoMode, byte[] keyId, int encryptedBlocks, int skipBlocks) {
        this.cryptoMode = cryptoMode;
        this.keyId = keyId;
        this.encryptedBlocks = encryptedBlocks;
        this.skipBlocks = skipBlocks;
    }
}
