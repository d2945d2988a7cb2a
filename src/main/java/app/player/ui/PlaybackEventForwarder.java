/*
 * A PlayerListener tied to one PlaybackSession on behalf of a PlayerView. Four manifest callbacks
 * hand this forwarder and their arguments to CastHelpers. A flagged MediaSpan leads to the host's
 * onVideoFrameRendered, which always runs on the main thread. The other callbacks do nothing, and
 * accept returns false for every input.
 */
package app.player.ui;

import android.os.Looper;

import app.cache.net.MediaSpan;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.ViewportConfig;
import app.capability.CanvasState;
import app.capability.SeekResult;
import app.capability.MediaStats;
import app.capability.SessionConfig2;
import app.capability.VideoFormat;
import app.cast.timer.TaskRunnable;
import errors.PlaybackError;
import app.legal.ManifestIndex;
import snapshot.InfoSnapshot;
import cast.extension.CastHelpers;

public final class PlaybackEventForwarder implements PlayerListener {
    public final PlayerView host;
    public final PlaybackSession player;

    public PlaybackEventForwarder(PlayerView host, PlaybackSession player) {
        this.host = host;
        this.player = player;
    }

    @Override
    public final void onAppInfoChanged(PlaybackError info) {
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
    }

    @Override
    public final void onManifest(ManifestIndex manifest) {
        CastHelpers.dispatchPlaybackState(this, manifest);
    }

    @Override
    public final void onManifestInfo(ManifestIndex manifest, PlaybackError info) {
        CastHelpers.dispatchIfActive(this, manifest, info);
    }

    @Override
    public final boolean acceptManifest(ManifestIndex manifest, PlaybackError info) {
        // The boolean result comes straight from CastHelpers.canHandleEvent, with this forwarder
        // passed along.
        return CastHelpers.canHandleEvent(this, manifest, info);
    }

    @Override
    public final void onSpan(MediaSpan span) {
        PlayerView h = host;
        // getClass() on host throws a NullPointerException if host is null, before the span is
        // looked at.
        h.getClass();
        // Spans that are not flagged are ignored entirely.
        if (span.flagged) {
            Looper l = Looper.myLooper();
            Looper m = Looper.getMainLooper();
            PlaybackSession p = player;
            // Off the main thread the work is posted ahead of everything else in the queue.
            if (l != m) {
                // The TaskRunnable gets kind 3 along with the host, player and span, and
                // postAtFrontOfQueue runs it before messages already waiting on the main handler.
                h.mainHandler.postAtFrontOfQueue(new TaskRunnable(3, h, p, span));
            } else {
                // On the main thread the frame is handled synchronously, with the same player and
                // span.
                h.onVideoFrameRendered(p, span);
            }
        }
    }

    @Override
    public final void onSeekResult(SeekResult result) {
    }

    @Override
    public final void onManifestAttempt(ManifestIndex manifest, ViewportConfig viewport, CanvasState canvas) {
        CastHelpers.dispatchIfEnabled(this, manifest, viewport);
    }

    @Override
    public final void onAttempt(ViewportConfig viewport) {
    }

    @Override
    public final void onSource(MediaSource2 source) {
    }

    @Override
    public final void onTarget(VideoFormat format) {
    }

    @Override
    public final boolean accept(PlaybackError info) {
        // accept rejects every PlaybackError, unlike acceptManifest, which defers to CastHelpers.
        return false;
    }

    @Override
    public final void onMetadata(InfoSnapshot event) {
    }

    @Override
    public final void onSearchMode(MediaStats stats) {
    }

    @Override
    public final void onChannel(SessionConfig2 config) {
    }
}
