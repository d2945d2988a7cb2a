package app.cast;

import app.capability.MediaSource2;
import app.player.ui.PlaybackControlHolder;

/**
 * Entries are addressed by an OperationKey together with either a string key or a numeric id.
 */
public interface SessionStore {
    /**
     * Interface fields are implicitly public static final, so NOOP2 is one shared instance.
     */
    StubCastHost NOOP2 = new StubCastHost(11);

    PlaybackControlHolder createRecord(OperationKey operation, String key, String name, MediaSource2 source);

    PlaybackControlHolder createRecordWithTag(OperationKey operation, String key, String name, String tag);

    PlaybackControlHolder createRecordAt(OperationKey operation, String key, MediaSource2 source, long value, ReceiverEndpoint request);

    boolean isAllowed(OperationKey operation, long id, int state, String note);

    boolean isDuplicate(long id, long value, String note);

    long getEpoch();

    SenderHandle lookupState(OperationKey operation, long id);

    SenderHandle findSession(OperationKey operation, long id);

    long nextSequence(OperationKey operation, String key);

    OperationResult findByKey(OperationKey operation, long id);

    OperationResult findChild(long id, OperationKey operation, String name);

    PlaybackControlHolder createRecordTimed(OperationKey operation, String key, String name, MediaSource2 source, long value);
}
