/*
 * Contract for holding a ReceiverEndpoint session and reporting whether it is active.
 */
package cast.extension;

import app.cast.ReceiverEndpoint;

public interface PlaybackSourceHolder {
    void attachSession(ReceiverEndpoint request);

    boolean isActive();

    ReceiverEndpoint getSession();
}
