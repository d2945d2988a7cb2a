package app.capability;

import errors.PlaybackError;

/**
 * The callback an adapter reports to for one attached session (SessionHandle): first-frame and
 * status messages, errors, state codes, seek confirmations and the video size, each tagged with
 * the media generation it belongs to.
 */
public interface TrackRenderer {
    void reportError(long id, String message);

    boolean commit(long id);

    void reportInfo(long id, String message);

    void updateState(long id, PlaybackError state);

    void updateCurrentState(PlaybackError state);

    void reportCode(int code, long id);

    void confirmSeek(long mediaGeneration, long seekId, long positionMs, String providerId);

    void deliverResult(long id, VideoFormat size);
}
