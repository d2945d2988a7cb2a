/*
 * Routes player callbacks to one of two targets, chosen by kind: kind 0 treats target as the
 * CastExtensionService, any other kind as the AudioWatchdog. For the service it tears down the
 * image canvas when a ready manifest for the confirmed revision of the same image arrives, and
 * reconciles the canvas on each attempt. For the watchdog it marks every lease released on
 * selected playback states and on any app info change. Manifest acceptance and info and attempt
 * events go to CastHelpers, and the remaining callbacks do nothing.
 */
package cast.extension;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlayerListener;
import app.capability.MediaStats;
import app.capability.SeekResult;
import app.capability.SessionConfig2;
import app.capability.SessionFlags;
import app.capability.VideoFormat;
import app.capability.ViewportConfig;
import app.cache.net.MediaSpan;
import app.legal.ManifestIndex;
import errors.PlaybackError;
import java.util.concurrent.atomic.AtomicReference;
import snapshot.InfoSnapshot;

/**
 * Player listener shared by the extension service (kind 0) and by directed discovery (any other
 * kind).
 */
public final class ListenerAdapter implements PlayerListener {
    /**
     * A CastExtensionService when kind is 0, a AudioWatchdog otherwise; the casts below depend
     * on this.
     */
    public final Object target;

    /**
     * App info is always declined.
     */
    @Override public boolean accept(PlaybackError appInfo) { return false; }
    @Override public boolean acceptManifest(ManifestIndex event, PlaybackError inherited) {
        return CastHelpers.canHandleEvent(this, event, inherited);
    }
    /**
     * For the extension service: on a ready image terminal for the confirmed revision and the
     * current canvas source, clears the canvas and fails the pending listener.
     */
    @Override public void onManifest(ManifestIndex event) {
        // Non-zero kinds hand the manifest to CastHelpers instead of the canvas teardown below.
        if (kind != 0) {
            CastHelpers.dispatchPlaybackState(this, event);
            return;
        }
        CastExtensionService service = (CastExtensionService) target;
        // Null events and events whose mode is not 8 are dropped before the lock is taken.
        if (event == null || event.mode != 8) return;
        PendingResult listener;
        synchronized (service.lock) {
            MediaSource2 canvas = service.canvas;
            MediaSource2 source = (MediaSource2) event.revision;
            // Only the confirmed revision of the same image source is acted on.
            if (!((SessionFlags) event.entries).isReady() || event.timestamp <= 0
                    || event.timestamp != service.confirmedRevision || service.canvasHost.activeImageGroup() == null
                    || canvas == null || source == null || source.type != MediaType.IMAGE
                    || !canvas.uri.equals(source.uri)) return;
            // The pending listener is read under the lock, before the canvas state is cleared.
            listener = (PendingResult) ((AtomicReference) service.eventListenerRef.owner).get();
            service.flush();
            service.canvasHost.setImageGroup(null);
            service.canvas = null;
            // Resetting to -1 makes a repeat of the same event fail the timestamp check, because a
            // timestamp must be positive and equal the confirmed revision, so teardown runs once
            // per revision.
            service.confirmedRevision = -1L;
        }
        // The error is set outside the lock, and only when releaseIfCurrent returns true for the
        // listener read above.
        if (listener != null && service.eventListenerRef.releaseIfCurrent(listener)) {
            listener.setError("image_canvas_terminal_stopped");
        }
    }
    @Override public void onManifestInfo(ManifestIndex event, PlaybackError inherited) {
        CastHelpers.dispatchIfActive(this, event, inherited);
    }
    @Override public void onPlaybackStateChanged(int state) {
        if (kind == 0) return;
        AudioWatchdog discovery = (AudioWatchdog) target;
        // States 1, 8, 9, 10 and 11 release every lease under the watchdog's monitor; other states
        // leave the table unchanged.
        if (state == 1 || state == 8
                || state == 9 || state == 10
                || state == 11) synchronized (discovery) { discovery.leaseTable.markAllReleased(); }
    }
    @Override public void onManifestAttempt(
            ManifestIndex event, ViewportConfig config, CanvasState canvas) {
        CastHelpers.dispatchIfEnabled(this, event, config);
    }
    @Override public void onAttempt(ViewportConfig config) {
        if (kind != 0) return;
        CastExtensionService service = (CastExtensionService) target;
        // Each attempt reconciles the canvas and schedules a send of the result, with false as the
        // second argument.
        service.scheduleSend(service.reconcileCanvas(), false);
    }
    private void onMetadataReceived(InfoSnapshot event) {}
    private void onSessionConfig(SessionConfig2 config) {}
    private void onSessionConfigChanged(SessionConfig2 config) {}
    private void onVideoFormat(VideoFormat format) {}
    private void onVideoFormatChanged(VideoFormat format) {}
    private void onMediaSource(MediaSource2 source) {}
    private void onMediaSourceChanged(MediaSource2 source) {}
    private void onViewportConfig(ViewportConfig config) {}
    private void onResourceConfig(MediaStats config) {}
    private void onResourceConfigChanged(MediaStats config) {}
    private void onAppInfo(PlaybackError app) {}
    private void onSeekResultChanged(SeekResult result) {}
    @Override public void onChannel(SessionConfig2 config) {}
    @Override public void onTarget(VideoFormat format) {}
    @Override public void onSource(MediaSource2 source) {}
    @Override public void onSearchMode(MediaStats config) {}
    @Override public void onAppInfoChanged(PlaybackError app) {
        if (kind == 0) return;
        AudioWatchdog discovery = (AudioWatchdog) target;
        // Unlike onPlaybackStateChanged, any app info change releases all leases, with no filter.
        synchronized (discovery) { discovery.leaseTable.markAllReleased(); }
    }
    @Override public void onSeekResult(SeekResult result) {}
    @Override public void onMetadata(InfoSnapshot event) {}
    @Override public void onSpan(MediaSpan span) {}
    /**
     * Set once in the constructor; it decides which cast each callback applies to target.
     */
    public final int kind;

    /**
     * The target's type must match kind, otherwise the callbacks that cast it throw
     * ClassCastException.
     */
    public ListenerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void onSpanStart(MediaSpan span) {}
    private void onSpanEnd(MediaSpan span) {}
    private void onStateCode(int code) {}
    private void onMetadataChanged(InfoSnapshot event) {}
}
