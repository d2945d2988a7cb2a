package cast.extension;

import app.cast.OperationKey;
import app.cast.OperationResult;
import app.player.ui.PlaybackControlHolder;
import app.update.MediaItemCard;

public interface SessionGateway {
    ControlService FACTORY = new ControlService(13);

    /**
     * Timeout arguments are in milliseconds.
     */
    OperationResult startSession(OperationKey key, long timeoutMs, String file, String connectMethod, String scope, String bsid);

    OperationResult pollSessionState(OperationKey key, long readTimeoutMs);

    PlaybackControlHolder getCurrentMediaUrl(MediaItemCard body);

    OperationResult getProjectionPayload(MediaItemCard body, long readTimeoutMs);
}
