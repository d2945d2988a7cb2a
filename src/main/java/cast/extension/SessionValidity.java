/*
 * Tells an asynchronous load whether it still belongs to the current projection, generation and
 * renderer session. isReady and isStarted share one check and differ only in whether an image
 * session alone is enough.
 */
package cast.extension;

import app.cast.SenderHandle;
import app.cast.SessionStore;
import java.util.concurrent.atomic.AtomicReference;
import app.capability.PlaybackSession;
import app.capability.SessionFlags;

/** Verifies that an asynchronous load still owns the renderer/frame generation. */
final class SessionValidity implements SessionFlags {
    final CastExtensionService owner;
    final AtomicReference frameSourceRef;
    final SessionStore expectedSource;
    final long expectedEpoch;
    final long expectedSession;
    final long expectedVersion;

    SessionValidity(CastExtensionService owner, AtomicReference frameSourceRef, SessionStore expectedSource, long expectedEpoch, long expectedSession, long expectedVersion) {
        this.owner = owner;
        this.frameSourceRef = frameSourceRef;
        this.expectedSource = expectedSource;
        this.expectedEpoch = expectedEpoch;
        this.expectedSession = expectedSession;
        this.expectedVersion = expectedVersion;
    }

    private boolean isCurrent(boolean requireStarted) {
        SenderHandle group = (SenderHandle) frameSourceRef.get();
        // A changed generation is tolerated only while the owner's current state is still the
        // group in the reference; a different projection always fails.
        if (expectedSource != owner.activeProjection
                || (owner.generation != expectedEpoch
                && owner.currentState != group)) {
            return false;
        }
        PlaybackSession session = owner.renderer;
        // With no renderer, the projection and generation checks decide alone.
        if (session == null) return true;
        boolean imageSession = session.playbackMode == group;
        // Stage 11 always fails; otherwise a started check passes on an image session, and either
        // check passes when the error count matches and the media generation matches or the
        // session is an image session.
        return session.playbackStage != 11
                && ((requireStarted && imageSession)
                || (session.errorCount == expectedVersion
                && (session.mediaGeneration == expectedSession || imageSession)));
    }

    @Override
    public boolean isReady() {
        return isCurrent(false);
    }

    @Override
    public boolean isStarted() {
        return isCurrent(true);
    }
}
