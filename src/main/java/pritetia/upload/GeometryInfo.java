package pritetia.upload;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import dev.pritetia.Source;

/**
 * The owner of batch uploads: the event spool, the one cached encrypted batch, the encryptor and
 * the upload settings. BatchUploadTask works under lock.
 */
public final class GeometryInfo {
    public final Object lock = new Object();
    public final CastReceiverSupport spool;
    public final Config config;
    public final EventBatchEncryptor encryptor = new EventBatchEncryptor();
    public CastReceiverSupport cached;

    public GeometryInfo(CastReceiverSupport spool, Config config) {
        this.spool = spool;
        this.config = config;
    }

    /** Where batches come from, the key they are sealed with and who sends them. */
    public static final class Config {
        public final Source source;
        public final EncryptionKey encryptionKey;
        public final BatchUploader uploader;

        public Config(Source source, EncryptionKey encryptionKey, BatchUploader uploader) {
            this.source = source;
            this.encryptionKey = encryptionKey;
            this.uploader = uploader;
        }
    }
}
