/*
 * Fixed plaintext description of an event batch: a schema version and a content type. Both are
 * constants that pass ReceiverSupport.requireNonEmpty before assignment.
 */
package pritetia.upload;

import receiver.support.ReceiverSupport;

public final class PlaintextMetadata {
  public final String schemaVersion;
  public final String contentType;

  public PlaintextMetadata() {
    ReceiverSupport.requireNonEmpty("pritetia.event-batch.v1", "plaintext.schemaVersion");
    this.schemaVersion = "pritetia.event-batch.v1";
    ReceiverSupport.requireNonEmpty(
        "application/vnd.pritetia.event-batch+json;v=1", "plaintext.contentType");
    this.contentType = "application/vnd.pritetia.event-batch+json;v=1";
  }

}
