package app.cast;

import app.capability.MediaSource2;
import app.player.ui.PlaybackControlHolder;

/**
 * Entries are addressed by a StoreScope together with either a string key or a numeric entry id.
 */
public interface SessionStore {
    /**
     * Interface fields are implicitly public static final, so NOOP is one shared instance.
     */
    StubCastHost NOOP2 = new StubCastHost(11);

    PlaybackControlHolder open(StoreScope scope, String key, String name, MediaSource2 source);

    PlaybackControlHolder openByName(StoreScope scope, String key, String name, String type);

    PlaybackControlHolder openAt(StoreScope scope, String key, MediaSource2 source, long value, PlaybackRequest request);

    boolean updateEntry(StoreScope scope, long entryId, int state, String note);

    boolean touch(long entryId, long value, String note);

    long nextId();

    StoredEntry entryFor(StoreScope scope, long entryId);

    long idFor(StoreScope scope, String key);

    MediaInfo infoFor(StoreScope scope, long entryId);

    StoredEntry entryByName(long entryId, StoreScope scope, String name);

    MediaInfo requireInfo(StoreScope scope, long entryId);

    PlaybackControlHolder openWithValue(StoreScope scope, String key, String name, MediaSource2 source, long value);
}
