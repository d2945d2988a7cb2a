package app.capability;

import app.cache.net.MediaSpan;
import errors.PlaybackError;
import app.legal.ManifestIndex;
import app.metadata.MetadataEvent;

/**
 * Player event callbacks. Every method is abstract, so an implementer must define all of them,
 * including accept and acceptManifest.
 */
public interface PlayerListener {
    void onMetadata(MetadataEvent metadataEvent);

    void onSpan(MediaSpan mediaSpan);

    void onSeekResult(SeekResult seekResult);

    void onSearchMode(LanSearchMode lanSearchMode);

    void onAttempt(Attempt attempt);

    void onChannel(ChannelWriter channelWriter);

    void onSource(MediaSource2 mediaSource2);

    void onTarget(ConnectionTarget connectionTarget);

    void onAppInfoChanged(PlaybackError appInfo);

    void onManifest(ManifestIndex manifestIndex);

    void onManifestInfo(ManifestIndex manifestIndex, PlaybackError appInfo);

    void onManifestAttempt(ManifestIndex manifestIndex, Attempt attempt, CanvasState canvasState);

    void onPlaybackStateChanged(int i);

    boolean accept(PlaybackError appInfo);

    boolean acceptManifest(ManifestIndex manifestIndex, PlaybackError appInfo);
}
