/*
 * Do-nothing implementation of several host interfaces at once. Its lookups and checks answer with
 * fixed values such as false, 0, -1, OperationResult.NOT_FOUND or SenderHandle.INACTIVE, and its
 * recording and notification methods do nothing. Several callbacks only call isReady on the handle
 * or check they receive and discard the answer. mode affects only nowMillis; instances with modes
 * 0 and 1 are shared here, and CodeSource holds another with mode 7.
 */
package app.cast;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.SessionFlags;
import app.capability.ViewportConfig;
import app.options.CastOptions;
import app.player.ui.PlaybackControlHolder;
import app.task.ListenerAdapter;
import cast.extension.ReceiverAdapter;

public final class StubCastHost implements LogBackend, EventSink2, Finder, CodeSource,
        Clock, LogSink, SessionStore, EventSink {
    public static final StubCastHost DISABLED = new StubCastHost(0);
    public static final StubCastHost ENABLED = new StubCastHost(1);

    public final int mode;

    public StubCastHost(int mode) {
        this.mode = mode;
    }

    /**
     * The code is 3 for every mode, including the mode 7 instance in CodeSource.
     */
    @Override public int code() { return 3; }
    public long nowMs() { return nowMillis(); }
    /**
     * Only mode 8 reads wall-clock time. Every other mode, including the shared 0, 1 and 7
     * instances, gives milliseconds from System.nanoTime, whose origin is arbitrary, so those
     * values can only be compared with each other.
     */
    @Override public long nowMillis() { return mode == 8 ? System.currentTimeMillis() : System.nanoTime() / 1_000_000L; }
    @Override public boolean flush() { return true; }
    @Override public boolean shouldLog(int level, String tag, String message) { return false; }
    @Override public void deliver(SafeLogEvent event) {}
    /**
     * Each call returns a new adapter bound to this host; nothing is cached.
     */
    @Override public ListenerCallbacks beginBatch(MediaSource2 sender) { return new ListenerAdapter(23, this); }
    @Override public void applyConfig(boolean enableDiagnostics, CastOptions options, boolean verboseLogging, int maxQueueSize) {}
    @Override public long getEpoch() { return 0L; }
    @Override public BacklogReport queryBatch(int count, long oldestMillis, long retentionMillis, String query) {
        // The report echoes count and query, and every other field is zero, false or null.
        return new BacklogReport(null, 0, count, query, 0L, 0L, false, false, 0L, 0L);
    }
    @Override public void dispatch(ReceiverEndpoint endpoint) {}
    @Override public boolean hasPending(MediaSource2 sender) { return false; }
    @Override public long nextSequence(OperationKey operation, String targetId) { return -1L; }
    @Override public LookupResult find(long generation, String operationId) { return LookupResult.NOT_FOUND; }
    @Override public boolean isEnabled() { return false; }
    @Override public boolean isDuplicate(long senderGeneration, long eventSequence, String senderId) { return false; }
    @Override public void reportError(String message) {}
    @Override public int size() { return 0; }
    @Override public void setListener(SafeLogEvent listener) {}
    @Override public void clear() {}
    /**
     * Delegates to findSession, so every lookup gets SenderHandle.INACTIVE, whose isReady and
     * isStarted are false.
     */
    @Override public SenderHandle lookupState(OperationKey operation, long generation) { return findSession(operation, generation); }
    @Override public OperationResult findChild(long generation, OperationKey operation, String operationId) { return OperationResult.NOT_FOUND; }
    @Override public void recordSummary(long requestId, long sourceId, long offerSeq, long timestamp, String operationId, MediaSource2 sender, boolean success) {}
    @Override public boolean isAllowed(OperationKey operation, long generation, int action, String operationId) { return false; }
    @Override public void recordEntry(SenderHandle entry, String senderId, String operationId, MediaSource2 sender) {
        // entry must be non-null here, unlike in recordStep and onComplete, and the readiness
        // answer is ignored.
        entry.isReady();
    }
    @Override public void recordFailure(String message, MediaSource2 sender) {}
    @Override public String lookupName(int operationKind, String operationId) { return ""; }
    @Override public OperationResult findByKey(OperationKey operation, long generation) { return OperationResult.NOT_FOUND; }
    @Override public void recordStep(SenderHandle entry, String senderId, String operationId, MediaSource2 sender) {
        if (entry != null) entry.isReady();
    }
    @Override public void recordEntryAt(MediaSource2 sender, SenderHandle entry) {
        entry.isReady();
    }
    @Override public PlaybackControlHolder createRecord(OperationKey operation, String senderId, String operationId, MediaSource2 sender) {
        return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
    }
    @Override public PlaybackControlHolder createRecordTimed(OperationKey operation, String senderId, String targetId, MediaSource2 sender, long timeoutMillis) {
        // Both branches produce a holder with code 4 and NOT_FOUND, so the timeout does not change
        // the result.
        return timeoutMillis < 0L ? new PlaybackControlHolder(4, OperationResult.NOT_FOUND)
                : createRecord(operation, senderId, targetId, sender);
    }

    @Override public void notifyWarning(String operationId) {}

    @Override public void onStart(MediaSource2 sender, long sequence, String reason, GuardedCheck check) { check.isReady(); }

    @Override public void onPhase(MediaSource2 sender, int phase, int group, long version, GuardedCheck check) { check.isReady(); }

    @Override public void onSample(MediaSource2 sender, ViewportConfig config, CanvasState canvas, SenderHandle entry, SessionFlags check) {
        // A null check or a null entry is tolerated, and entry is queried only when check reports
        // ready.
        if (check != null && check.isReady() && entry != null) entry.isReady();
    }

    @Override public PlaybackControlHolder createRecordAt(OperationKey operation, String senderId, MediaSource2 sender, long index, ReceiverEndpoint endpoint) {
        // Forwards with the fixed target id "imageGroup" in place of an operation id.
        return createRecord(operation, senderId, "imageGroup", sender);
    }

    @Override public PlaybackControlHolder createRecordWithTag(OperationKey operation, String senderId, String operationId, String message) {
        return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
    }

    @Override
    public void onComplete(MediaSource2 sender, SenderHandle entry) {
        if (entry != null) entry.isReady();
    }

    @Override public void onWarning(String message, String detail, MediaSource2 sender, String code, SenderHandle entry) {}

    @Override
    public void onEvent(String phase, String group, MediaSource2 sender, String message) {}

    @Override public void onNotice(String operationId, String message, MediaSource2 sender) {}

    @Override public void onFinish(String operationId, String message, MediaSource2 sender) {}

    @Override
    public void onRequest(MediaSource2 sender, int eventCount, int requestCode, SessionFlags check) {
        // check must be non-null here, as in onStart, onPhase, onRecoveryStep and onChannelError.
        check.isReady();
    }

    @Override public void onRecoveryStep(MediaSource2 sender, int requestCode, SessionFlags check) { check.isReady(); }

    @Override public SenderHandle findSession(OperationKey operation, long generation) { return SenderHandle.INACTIVE; }

    @Override public void onChannelError(MediaSource2 sender, int code, String operationId, SessionFlags check) {
        check.isReady();
    }

    @Override public boolean tryRunFor(MediaSource2 sender, ReceiverAdapter listener, Runnable action) {
        // Returns false only when the first readiness read fails. The action then runs only if a
        // second read also passes, and true is returned either way.
        if (!listener.isReady()) return false;
        if (listener.isReady()) action.run();
        return true;
    }
}
