/*
 * Decides whether a sender's Stop for an image group should stop the local image canvas, and does
 * so at most once per active identity. Under the owner's lock it checks that an image group, a
 * renderer and a current revision exist and that the token matches the active one, then copies the
 * active fields and clears activeIdentity. Outside the lock it may consult the session store for
 * an open operation before it disables sending on the handle, emits a warning and requests the
 * stop.
 */
package cast.extension;

import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.SenderHandle;
import app.cast.SessionStore;
import app.capability.MediaSource2;
import app.capability.SessionFlags;
import app.capability.PlaybackSession;
import com.pelvilia.receiver.airplay.ImageGroup;

/**
 * Handles a sender Stop aimed at the active image canvas.
 */
public final class AvTransportStopper {
    public final CastExtensionService owner;

    public AvTransportStopper(CastExtensionService owner) {
        this.owner = owner;
    }

    /**
     * Returns false only when there is no active image group, no renderer, or a stale session
     * while a revision is confirmed; true means the Stop counts as handled, whether or not the
     * canvas was stopped.
     */
    public boolean tryStop(String imageGroupToken) {
        // These are copied under the lock so the store lookup and the stop request run after the
        // lock is released.
        final long operationId;
        final SessionStore store;
        final OperationKey identity;
        final SenderHandle stopSuppression;
        final MediaSource2 context;
        synchronized (owner.lock) {
            ImageGroup group = owner.canvasHost.activeImageGroup();
            if (group == null) return false;
            PlaybackSession renderer = owner.renderer;
            if (renderer == null) return false;
            stopSuppression = (SenderHandle) group.options;
            SessionFlags flags = stopSuppression.resolve();
            // A session that is no longer current counts as handled only while no revision is
            // confirmed.
            if (!renderer.isRevisionCurrent(owner.confirmedRevision, flags)) {
                return owner.confirmedRevision < 0;
            }
            if (owner.activeIdentity == null
                    || owner.activeImageGroupToken.isEmpty()
                    || !owner.activeImageGroupToken.equals(imageGroupToken)) return true;
            context = owner.canvas;
            store = owner.activeProjection;
            identity = owner.activeIdentity;
            operationId = owner.activeOperationId;
            // Clearing the identity under the lock makes a second Stop for the same token return
            // true at the check above, so only one caller reaches the closeout.
            owner.activeIdentity = null;
        }
        // With no positive operation id the store is not consulted and the stop goes ahead
        // directly.
        if (operationId > 0) {
            OperationResult closeout = store.findChild(
                    operationId, identity, "userStopped");
            // Only a retryable result with code 9 lets the local stop go ahead.
            if (operationId > 0 && (!closeout.retryable || closeout.code != 9)) return true;
        }
        // The shared INACTIVE handle is left untouched; any other handle has sending disabled
        // before the stop request.
        if (stopSuppression != SenderHandle.INACTIVE) stopSuppression.sendEnabled = false;
        owner.eventSink.onWarning("DLNA_AVTRANSPORT", "Stop", context, "SENDER_STOP", stopSuppression);
        owner.canvasState.requestStop(stopSuppression, false);
        return true;
    }
}
