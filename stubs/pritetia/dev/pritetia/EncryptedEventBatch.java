/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

import pritetia.upload.EncryptionHeader;
import pritetia.upload.PlaintextMetadata;
import pritetia.upload.SourceInfo;

/** An encrypted batch of events as it is uploaded: a plain data holder. */
public final class EncryptedEventBatch {
    public final int v;
    public final String schemaVersion;
    public final String batchId;
    public final String createdAt;
    public final SourceInfo source;
    public final PlaintextMetadata plaintext;
    public final EncryptionHeader encryption;
    public final Object payload;

    public EncryptedEventBatch(int v, String schemaVersion, String batchId, String createdAt, SourceInfo source,
            PlaintextMetadata plaintext, EncryptionHeader encryption, Object payload) {
        this.v = v;
        this.schemaVersion = schemaVersion;
        this.batchId = batchId;
        this.createdAt = createdAt;
        this.source = source;
        this.plaintext = plaintext;
        this.encryption = encryption;
        this.payload = payload;
    }
}
