/*
 * Holds a buffer policy, a ticket string and a timestamp in final fields set once by the
 * constructor.
 */
package cast.extension;

import app.capability.BufferPolicy;

final class PendingCastRequest {
    final BufferPolicy source;
    final String ticket;
    final long timestamp;

    PendingCastRequest(BufferPolicy source, String ticket,
                        long timestamp) {
        this.source = source;
        this.ticket = ticket;
        this.timestamp = timestamp;
    }
}
