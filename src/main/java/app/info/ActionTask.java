package app.info;

import app.capability.SessionFlags;
import app.cast.CacheEntry;
import app.cast.CastReceiver;
import app.cast.IdSequence;
import app.cast.StatusSnapshot;
import app.cast.Transformer;
import app.cast.VideoFormat;
import cast.route.FallbackDecision;
import errors.PlaybackError;

/**
 * CastReceiver's state changes and route guard, picked by kind:
 * 14 a playback failure puts an active receiver in the error state (5) with the failure's code,
 * 15 a DLNA service that went down does the same with the DLNA_SERVICE_UNHEALTHY decision,
 * 16 the guard of a route restore (the route's own check and the caller's guard),
 * 17 a release record: the receiver is released (6) with the final media, player state and route.
 */
public final class ActionTask implements Transformer, SessionFlags {
    public final Object owner;
    public final Object arg;
    public final int kind;

    public ActionTask(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public IdSequence apply(IdSequence current) {
        switch (kind) {
            case 14: {
                CastReceiver receiver = (CastReceiver) owner;
                PlaybackError error = (PlaybackError) arg;
                if (receiver.closing || !CastReceiver.isServiceActive(current)) {
                    return null;
                }
                return current.withStatus(new FallbackDecision(1, error == null ? "" : error.code));
            }
            case 15: {
                CastReceiver receiver = (CastReceiver) owner;
                if (receiver.closing || !CastReceiver.isServiceActive(current)) {
                    return null;
                }
                return current.withStatus(CastReceiver.dlnaUnhealthyError((StatusSnapshot) arg));
            }
            case 17: {
                CacheEntry entry = (CacheEntry) arg;
                if (current.state == 6) {
                    return null;
                }
                return new IdSequence(6, entry.mediaItem, entry.priority, entry.generation,
                        entry.hasError ? (FallbackDecision) current.error : null);
            }
            default:
                return null;
        }
    }

    @Override
    public boolean isReady() {
        SessionFlags guard = (SessionFlags) arg;
        return ((VideoFormat) owner).trackInfo.isReady() && (guard == null || guard.isReady());
    }

    @Override
    public boolean isStarted() {
        SessionFlags guard = (SessionFlags) arg;
        return ((VideoFormat) owner).trackInfo.isStarted() && (guard == null || guard.isStarted());
    }
}
