/*
 * Callback interface through which a player reports metadata, spans, seek results, sources,
 * targets, manifest events, errors and playback state changes. The last two methods have empty
 * default bodies, so implementers must supply only the other fifteen.
 */
package app.capability;

import app.cache.net.MediaSpan;
import errors.PlaybackError;
import app.legal.ManifestIndex;
import snapshot.InfoSnapshot;

public interface PlayerListener {
    void onMetadata(InfoSnapshot infoSnapshot);

    void onSpan(MediaSpan mediaSpan);

    void onSeekResult(SeekResult seekResult);

    void onSearchMode(MediaStats mediaStats);

    void onAttempt(ViewportConfig viewportConfig);

    void onChannel(SessionConfig2 sessionConfig2);

    void onSource(MediaSource2 mediaSource2);

    void onTarget(VideoFormat videoFormat);

    void onAppInfoChanged(PlaybackError appInfo);

    void onManifest(ManifestIndex manifestIndex);

    void onManifestInfo(ManifestIndex manifestIndex, PlaybackError appInfo);

    void onManifestAttempt(ManifestIndex manifestIndex, ViewportConfig viewportConfig, CanvasState canvasState);

    void onPlaybackStateChanged(int i);

    /**
     * Returns a boolean for an error, unlike the void notification methods; acceptManifest does
     * the same for an error tied to a manifest index.
     */
    boolean accept(PlaybackError appInfo);

    boolean acceptManifest(ManifestIndex manifestIndex, PlaybackError appInfo);
    /** Native route callbacks; listeners that don't use them inherit these no-ops. */
    default void onStreamStats(StreamStats stats) {
    }
    default void onBackpressure(BackpressureEvent event) {
    }
}
