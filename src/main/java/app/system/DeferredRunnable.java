/*
 * Holds one deferred action, chosen by kind, that keeps an owner, a source-state condition, a time
 * in milliseconds and a payload until it runs. Kind 0 makes a web page session its module's active
 * channel and starts the session's engine. Any other kind lets an image renderer run a payload
 * action. Neither kind does anything unless the condition reports ready.
 */
package app.system;

import app.cache.net.MatchCondition;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.image.ImageRenderer;
import app.playback.TimedSink;
import app.task.RuntimeStateHolder;

import com.pelvilia.receiver.webpage.WebPageModule;

public final class DeferredRunnable implements Runnable {
    public final long timeMs;
    public final PlaybackPosition condition;
    public final Object owner;
    public final Object payload;
    public final int kind;

    public DeferredRunnable(Object owner, PlaybackPosition condition, long timeMs, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.condition = condition;
        this.timeMs = timeMs;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebPageSession owner = (WebPageSession) this.owner;
                MatchCondition sourceState = (MatchCondition) condition;
                long position = timeMs;
                PlaybackRequest request = (PlaybackRequest) payload;
                // If the session is released, or its source state is no longer ready, the request
                // is out of date and nothing is attached.
                if (owner.released || !sourceState.isReady()) {
                    return;
                }
                owner.sourceState = sourceState;
                owner.position = position;
                owner.format = request.source.source;
                owner.url = owner.format.uri;
                owner.pendingTask = new NavigationQueue(
                        new RuntimeStateHolder(21, owner), new TimedSink(position, owner), sourceState);
                WebPageModule module = owner.module;
                // A module has one active channel. A different previous channel is closed before
                // it is replaced, but the same session is left open.
                if (module.activeChannel != null && module.activeChannel != owner) {
                    module.activeChannel.close();
                }
                module.activeChannel = owner;
                // The hide task fires after 30 seconds unless a page commit removes it first.
                owner.module.mainHandler.postDelayed(owner.hideTask, 30000L);
                owner.createEngine();
                return;
            default:
                ImageRenderer renderer = (ImageRenderer) this.owner;
                MatchCondition sourceState2 = (MatchCondition) condition;
                long position2 = timeMs;
                Runnable action = (Runnable) payload;
                renderer.getClass();
                // A time of zero or less always passes. Otherwise the time must be at least the
                // renderer's request id: a time of 5 with a request id of 7 is skipped.
                if (sourceState2.isReady() && (position2 <= 0 || position2 >= renderer.requestId)) {
                    renderer.cancelToken = sourceState2;
                    action.run();
                }
        }
    }
}
