/*
 * Turns a mirroring request from an external device into a media item, and sends its player
 * adapter and stop requests to the owning runtime's main thread. postAdapter accepts only the
 * first adapter, and releases any later one or one whose post fails. getPendingDuration reports
 * how long the projection has run while this session and its device are current.
 */
package app.cache.net;

import android.os.Handler;

import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlayerAdapter;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.task.DispatchRunnable;
import app.task.PlayerTaskRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ExternalMirrorSession {
    public final AtomicBoolean started = new AtomicBoolean();
    public final ReceiverRuntime owner;
    public final ReceiverEndpoint device;
    public final long startPosition;
    public final MediaSource2 format;

    public ExternalMirrorSession(ReceiverRuntime owner, ReceiverEndpoint device, long positionMs, boolean audioOnly) {
        this.owner = owner;
        this.device = device;
        this.startPosition = positionMs;
        MediaSourceBuilder builder = new MediaSourceBuilder();
        // The URI and title come from the device, and the media type from the audio-only flag.
        builder.uri = "external-mirror:" + device.deviceId;
        builder.type = audioOnly ? MediaType.AUDIO : MediaType.VIDEO;
        builder.title = device.firmware;
        builder.tag = "external-mirror";
        this.format = builder.build();
    }

    public final void postStop() {
        DispatchRunnable task = new DispatchRunnable(this.owner, this, 1);
        Handler handler = this.owner.mainHandler;
        // Without a main handler, the task runs at once on the calling thread.
        if (handler == null) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public final void postAdapter(PlayerAdapter adapter) {
        // compareAndSet lets only the first call win, even across threads; a later adapter is
        // released because no task will take it.
        if (this.started.compareAndSet(false, true)) {
            PlayerTaskRunnable task = new PlayerTaskRunnable(1, this.owner, this, adapter);
            Handler handler = this.owner.mainHandler;
            if (handler == null) {
                task.run();
            } else if (!handler.post(task)) {
                adapter.release();
                postStop();
            }
        } else {
            adapter.release();
        }
    }

    public final long getPendingDuration() {
        // Gives 0 once the runtime has moved on to another mirror session.
        if (!this.owner.isMirrorCurrent(this)) {
            return 0L;
        }
        ProjectionSession projectionSession = this.owner.projectionController;
        ReceiverEndpoint receiverEndpoint = this.device;
        // Holds the projection session's lock so that its request, state and start time are read
        // together.
        synchronized (projectionSession) {
            if (receiverEndpoint == null || receiverEndpoint != projectionSession.currentRequest) {
                return 0L;
            }
            if (projectionSession.currentState != null) {
                if (!projectionSession.currentState.isTerminal()) {
                    // Elapsed milliseconds since the start, clamped to 0. For example, now 5,000
                    // and startedAt 3,500 give 1,500.
                    return Math.max(0L, projectionSession.mediaClock.nowMillis() - projectionSession.startedAt);
                }
            }
            return 0L;
        }
    }
}
