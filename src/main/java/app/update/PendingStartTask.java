/*
 * Holds one pending start step whose untyped fields take different types for each use.
 * findCurrentTarget and dispatchLoad read owner as a ProjectionSession and executor as its current
 * request. onResult reads owner as a CodecFactory, and host and target as UpgradeResultHandlers.
 * Session reads happen while locked on the session, and the running and disposed flags stop
 * repeated work.
 */
package app.update;

import app.cache.media.CodecFactory;
import app.cache.net.RuntimeSessionBridge;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;
import app.cast.timer.NetworkInfoCollector;
import app.playback.ChannelStopTask;

import java.util.concurrent.ExecutorService;

// The untyped fields are reused with different types depending on the constructor that created the task.
public final class PendingStartTask {
    public Object owner;
    public Object executor;
    public Object host;
    public Object callback;
    public Object target;
    public boolean running;
    public boolean disposed;

    public PendingStartTask(ProjectionSession session) {
        this.owner = session;
    }

    public PendingStartTask(ExecutorService executor, UpgradeResultHandler host,
                     ActivityConfigSource callback, UpgradeResultHandler target) {
        this.executor = executor;
        this.host = host;
        this.callback = callback;
        this.target = target;
    }

    public RequestRecord findCurrentTarget() {
        // Returns the session's live state only while this task's executor is still the current
        // request and a state exists. Otherwise it returns the record stored in host.
        synchronized ((ProjectionSession) owner) {
            if (executor != null && ((ProjectionSession) owner).currentRequest == executor && ((ProjectionSession) owner).currentState != null) {
                return ((ProjectionSession) owner).currentState;
            }
            return (RequestRecord) host;
        }
    }

    public void dispatchLoad() {
        // The check-and-set on running under this task's lock lets only the first caller dispatch.
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        RequestRecord record;
        synchronized ((ProjectionSession) owner) {
            if (executor == null || ((ProjectionSession) owner).currentRequest != executor || ((ProjectionSession) owner).currentState == null || ((ProjectionSession) owner).currentState.isTerminal()) {
                return;
            }
            record = ((ProjectionSession) owner).currentState;
        }
        // The notification runs after the session lock is released, using the record captured
        // inside that lock.
        ProjectionSession.notifyStateChanged((RuntimeSessionBridge) callback, (ReceiverEndpoint) executor, record);
    }

    public void onResult(CodecFactory factory, NetworkInfoCollector info) {
        // This is an identity comparison: a result from any factory other than the one held in
        // owner is ignored.
        if (disposed || (CodecFactory) owner != factory) {
            return;
        }
        ChannelStopTask task = (ChannelStopTask) factory.providerOne;
        ((UpgradeResultHandler) host).activity.mainHandler.removeCallbacks(task);
        // Clearing owner makes every later onResult call return early. running ends true only when
        // no info arrived.
        owner = null;
        running = info == null;
        UpgradeResultHandler wrapper = (UpgradeResultHandler) target;
        if (info != null) {
            // A changed session generation drops the result without calling the timeout.
            if (wrapper.activity.sessionGeneration != wrapper.generation) {
                return;
            }
            wrapper.activity.postToRuntime(new DispatchRunnable(wrapper, info, 11));
            return;
        }
        if (factory.enabled) {
            return;
        }
        wrapper.onTimeout();
    }
}
