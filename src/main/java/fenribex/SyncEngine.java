package fenribex;

import app.task.SampleDataQueue;

/**
 * An image gesture sync engine: starts and stops one sender session and reports its status.
 */
public interface SyncEngine extends SyncSink {
    /** No engine: every request is answered as unavailable. */
    SyncEngine NONE = new SyncEngine() {
        @Override
        public SessionStatus start(SampleDataQueue session) {
            return SessionStatus.rejected("endpointUnavailable");
        }

        @Override
        public SessionStatus stop(long generation, String sessionId) {
            return SessionStatus.rejected("endpointUnavailable");
        }

        @Override
        public SessionStatus getStatus() {
            return SessionStatus.rejected("endpointUnavailable");
        }
    };

    SessionStatus start(SampleDataQueue session);

    SessionStatus stop(long generation, String sessionId);

    SessionStatus getStatus();
}
