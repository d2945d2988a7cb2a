package upload;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;

import dev.pritetia.EncryptedEventBatch;

/**
 * Takes an encrypted analytics batch for delivery (LegacyMediaUtils' upload role).
 */
public interface UploadSink {
    LegacyMediaUtils dispatchEncryptedBatch(EncryptedEventBatch encryptedEventBatch);
}
