package fenribex;

import app.task.SampleDataQueue;

/**
 * An image gesture sync engine: starts and stops one sender session and reports its status.
 */
public interface SyncEngine extends SyncSink {
    SessionStatus start(SampleDataQueue session);

    SessionStatus stop(long generation, String sessionId);

    SessionStatus getStatus();
}
