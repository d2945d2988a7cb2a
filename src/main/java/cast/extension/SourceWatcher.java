/*
 * Captures a MediaRoute's state at construction: its change count, the projection endpoint, the
 * media source and generation, and the subscription key and revision. isCurrent later checks every
 * captured value against the live host. isReady and ownsSession decide from either a scheduled
 * DeferredAction or the subscriber's GenerationGuard. Once scheduleRetry installs a pending task,
 * all three checks follow that task's readiness.
 */
package cast.extension;

import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.GuardedCheck;
import app.capability.SessionFlags;
import app.cast.ListenerCallbacks;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;
import app.update.BitMatrix;
import app.update.DeferredAction;

public final class SourceWatcher {
    public DeferredAction pendingTask;
    public final String subscriptionKey;
    public final long callbackRevision;
    public final long mediaGeneration;
    public final MediaSource2 mediaSource;
    public final ListenerCallbacks subscriberState;
    public ReceiverEndpoint session;
    public final long startChangeCount;
    public final MediaRoute host;

    public SourceWatcher(final MediaRoute host, final String subscriptionKey,
                         final long callbackRevision, final long mediaGeneration, final MediaSource2 mediaSource,
                         final ListenerCallbacks subscriberState) {
        this.pendingTask = null;
        this.host = host;
        this.subscriptionKey = subscriptionKey;
        this.callbackRevision = callbackRevision;
        this.mediaGeneration = mediaGeneration;
        this.mediaSource = mediaSource;
        this.subscriberState = subscriberState;
        // Saved so isCurrent can detect any host change made after this watcher was built.
        this.startChangeCount = host.changeCount;
        final ProjectionSession projection = host.projectionSession;
        // Null when no projection is active; isCurrent later requires the live snapshot endpoint
        // to be this same object.
        this.session = ((projection == null) ? null : (ReceiverEndpoint) projection.snapshot.endpoint);
    }

    public boolean isReady() {
        if (this.pendingTask != null) {
            return this.pendingTask.isReady();
        }
        if (this.host.projectionSession != null) {
            final ListenerCallbacks p = this.subscriberState;
            // With a projection active, readiness needs a subscriber that is a GenerationGuard
            // reporting itself current; any other subscriber type is never ready.
            if (!(p instanceof GenerationGuard) || !((GenerationGuard) p).isCurrent()) {
                return false;
            }
        }
        return true;
    }

    public boolean isCurrent() {
        // The player's media generation is passed as the expected revision, so a revision mismatch
        // yields code 3 and makes this watcher stale.
        final SubscriptionDecision describeState = this.host.subscriptionState.describeState(this.host.player.mediaGeneration, this.subscriptionKey);
        final ProjectionSession projection = this.host.projectionSession;
        final BitMatrix state = (projection == null) ? null : projection.snapshot;
        if (this.pendingTask != null && !this.pendingTask.isReady()) {
            return false;
        }
        if (state != null) {
            if ((ReceiverEndpoint) state.endpoint != this.session) {
                return false;
            }
            final RequestRecord request = (RequestRecord) state.state;
            // A non-terminal request on the snapshot must belong to this watcher; a terminal or
            // absent request is not checked.
            if (request != null && !request.isTerminal() && !this.ownsSession((ReceiverEndpoint) state.endpoint)) {
                return false;
            }
        }
        // Code 1 comes back both for a matching subscription and for none at all; every other
        // captured value must still match, so a changeCount that moved from 7 to 8 since
        // construction makes this false even with the same media.
        return describeState.code == 1 && describeState.sequence == this.callbackRevision && this.host.changeCount == this.startChangeCount && this.host.player.mediaGeneration == this.mediaGeneration && this.host.player.getCurrentMedia() == this.mediaSource && this.mediaSource != null && this.host.subscriptionState.getOwner() == this.subscriberState;
    }

    public boolean ownsSession(final ReceiverEndpoint request) {
        if (this.pendingTask != null) {
            return request == this.session && this.pendingTask.isReady();
        }
        if (this.subscriberState instanceof GenerationGuard) {
            final GenerationGuard playerHost = (GenerationGuard) this.subscriberState;
            return request != null && playerHost.isCurrent() && playerHost.activeSnapshot == request;
        }
        return false;
    }

    public void scheduleRetry() {
        // A retry needs a captured session with at least one entry and positive first and last
        // timestamps.
        if (this.session == null || this.session.entries.isEmpty() || this.session.firstTimestamp <= 0L || this.session.lastTimestamp <= 0L) {
            return;
        }
        if (this.mediaSource == null) {
            return;
        }
        final MediaType type = this.mediaSource.type;
        // Only video, HLS, RTSP and audio sources qualify; images and other types are skipped.
        if (type != MediaType.VIDEO && type != MediaType.HLS && type != MediaType.RTSP && type != MediaType.AUDIO) {
            return;
        }
        if (!this.host.player.isGenerationCurrent(this.mediaGeneration, SessionFlags.EMPTY)) {
            return;
        }
        final GuardedCheck snapshot = this.host.player.currentGenerationScope();
        final long epoch = this.host.currentGeneration;
        // Replaces any earlier pending task; from here isReady, isCurrent and ownsSession follow
        // this task.
        this.pendingTask = new DeferredAction(2, epoch, this, snapshot, this.session);
    }
}
