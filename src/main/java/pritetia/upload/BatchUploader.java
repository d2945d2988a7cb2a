package pritetia.upload;

import dev.pritetia.EncryptedEventBatch;

/**
 * Sends one encrypted event batch to the analytics service; throws when the upload fails, so the
 * batch stays cached for the next try.
 */
public interface BatchUploader {
    void upload(EncryptedEventBatch batch) throws Exception;
}
