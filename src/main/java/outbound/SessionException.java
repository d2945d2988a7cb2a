package outbound;

import java.io.IOException;

/**
 * A WebSocket session failure whose message is already the reason reported to the handler, such
 * as "handshake_http_status_404".
 */
public final class SessionException extends IOException {
    public SessionException(String reason) {
        super(reason);
    }
}
