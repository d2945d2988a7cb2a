/*
 * Carries a message id, payload bytes, timestamp, sender, raw header list, content type and
 * checksum, all fixed at construction, with the array and list stored as given. The redelivered
 * and ackRequired flags start false and can be set later.
 */
package app.session;

import java.util.List;

public final class Message2 {
    public final String messageId;
    public final byte[] payload;
    public final long timestamp;
    public final String sender;
    public final List headers;
    public final String contentType;
    public final String checksum;
    public boolean redelivered;
    public boolean ackRequired;

    public Message2(String messageId, byte[] payload, long timestamp, String sender,
                    List headers, String contentType, String checksum) {
        this.messageId = messageId;
        this.payload = payload;
        this.timestamp = timestamp;
        this.sender = sender;
        this.headers = headers;
        this.contentType = contentType;
        this.checksum = checksum;
    }
}
