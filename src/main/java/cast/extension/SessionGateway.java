/*
 * Contract for starting a projection session, polling its state, and fetching the current media
 * URL and projection payload; the polling and payload calls take a read timeout in milliseconds.
 */
package cast.extension;

import app.cast.OperationKey;
import app.cast.OperationResult;
import app.player.ui.PlaybackControlHolder;
import app.update.MediaItemCard;

public interface SessionGateway {
    /** The gateway used while no DLNA service runs: every call answers NOT_FOUND. */
    ControlService NONE = new ControlService(13);

    OperationResult startSession(OperationKey key, long timeoutMs, String file, String connectMethod, String scope, String bsid);

    OperationResult pollSessionState(OperationKey key, long readTimeoutMs);

    PlaybackControlHolder getCurrentMediaUrl(MediaItemCard body);

    OperationResult getProjectionPayload(MediaItemCard body, long readTimeoutMs);
}
