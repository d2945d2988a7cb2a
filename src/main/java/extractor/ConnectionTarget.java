package extractor;

/**
 * The crypto data that ends an encrypted sample on a track output (app.output.PacketSink);
 * null stands for a clear sample. Outputs here pass it on unread.
 */
public final class ConnectionTarget {

    /** The cipher mode (1 AES-CTR, 2 AES-CBC). */
    public final int cryptoMode;
    /** Pattern encryption: the encrypted and then clear 16-byte blocks that repeat (0, 0 for none). */
    public final int encryptedBlocks;
    public final int clearBlocks;
    public final byte[] encryptionKey;

    public ConnectionTarget(int cryptoMode, int encryptedBlocks, int clearBlocks, byte[] encryptionKey) {
        this.cryptoMode = cryptoMode;
        this.encryptedBlocks = encryptedBlocks;
        this.clearBlocks = clearBlocks;
        this.encryptionKey = encryptionKey;
    }
}
