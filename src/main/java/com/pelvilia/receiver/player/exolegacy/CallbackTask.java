/*
 * Delivers a callback posted for a load slot, but only while that slot is still current in the
 * owner's load queue. Kind 0 sends an error or a first-frame notice, and other kinds send an info
 * or status message.
 */
package com.pelvilia.receiver.player.exolegacy;

import app.cache.net.SessionHandle;
import app.capability.PlaybackSession;

/**
 * Posted load-slot callback; runs only while the slot is still current.
 */
public final class CallbackTask implements Runnable {
    /**
     * Picks the branch in run: 0 takes the error or first-frame path, and any other value takes
     * the info or status path.
     */
    public final int kind;
    public final LegacyExoPlayer owner;
    public final SessionHandle callback;
    public final LoadSlot request;
    public final String label;

    public CallbackTask(final LegacyExoPlayer owner, final SessionHandle callback, final LoadSlot request,
                 final String label, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
        this.request = request;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // A newer session handle or a newer slot makes this callback stale, so it is
                // dropped without any report.
                if (owner.activeSession == callback && owner.loadQueue.isCurrent(request)) {
                    // A positive slot time goes to the handle's timed report, while zero or
                    // negative falls back to a session notification tagged with the current media
                    // generation.
                    if (request.timeUs > 0L) {
                        callback.reportError(request.timeUs, label);
                    } else {
                        final PlaybackSession session = callback.session;
                        session.onFirstFrameRendered(callback.sessionId, session.mediaGeneration, label);
                    }
                }
                break;
            default:
                {
                    final LegacyExoPlayer player = owner;
                    final SessionHandle handle = callback;
                    final LoadSlot slot = request;
                    final String message = label;
                    // This path does not compare the owner's active session, so it still fires
                    // after a session change as long as the slot is current.
                    if (player.loadQueue.isCurrent(slot)) {
                        if (slot.timeUs > 0L) {
                            handle.reportInfo(slot.timeUs, message);
                        } else {
                            final PlaybackSession session = handle.session;
                            session.onStatusMessage(handle.sessionId, session.mediaGeneration, message);
                        }
                    }
                    break;
                }
        }
    }
}
