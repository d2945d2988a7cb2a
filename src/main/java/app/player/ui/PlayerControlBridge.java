/*
 * A FrameCallback that answers queries about a PlayerView and forwards calls to it. Position and
 * state fall back to 0 and playbackState2 when the host has no session. Video counts as showing
 * only for adapter kind 6 with a VIDEO source. Status text reaches the loading overlay only while
 * the overlay still belongs to the current source.
 */
package app.player.ui;

import android.view.View;

import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackSession;

public final class PlayerControlBridge implements FrameCallback {
    public final PlayerView host;

    public PlayerControlBridge(PlayerView host) {
        this.host = host;
    }

    public long currentPosition() {
        // With no session the position reads as 0 ms.
        return host.player == null ? 0L : host.player.getPositionReport().positionMs;
    }

    public int playbackState() {
        // playbackState2 is the host's own stored state, read only when there is no session.
        return host.player == null ? host.playbackState2 : host.player.getPlaybackState();
    }

    public boolean isShowingVideo() {
        PlaybackSession session = host.player;
        if (session != null) {
            int adapterKind = session.getAdapterKind();
            MediaSource2 mediaSource = session.getCurrentMedia();
            // All three conditions must hold; for example adapter kind 6 playing a non-VIDEO item
            // returns false.
            if (adapterKind == 6 && mediaSource != null && mediaSource.type == MediaType.VIDEO) {
                return true;
            }
        }
        return false;
    }

    public void notifySurface() {
        host.notifySurface();
    }

    public void refreshControls() {
        host.refreshControls();
    }

    public void showStatusText(CharSequence text) {
        PlaybackSession session = host.player;
        if (session != null) {
            View view = host;
            MediaSource2 mediaSource = session.getCurrentMedia();
            Object object = LoadingOverlayView.loadingTag;
            View rootView = view.getRootView();
            // The overlay is looked up by tag from the root view, so it does not have to be a
            // child of the host.
            View viewWithTag = rootView == null ? null : rootView.findViewWithTag(LoadingOverlayView.loadingTag);
            if (viewWithTag instanceof LoadingOverlayView) {
                LoadingOverlayView loadingOverlay = (LoadingOverlayView) viewWithTag;
                // Only update the overlay that belongs to the current source and is still showing.
                if (mediaSource != null && loadingOverlay.currentSource == mediaSource && 
                    !loadingOverlay.suppressed && loadingOverlay.getVisibility() == View.VISIBLE) {
                    loadingOverlay.fallbackText = text;
                    // fallbackText is set first, then updateLoadingText is called with the
                    // overlay's own statusCode, so the text is recomputed from that overlay's
                    // state.
                    loadingOverlay.updateLoadingText(loadingOverlay.statusCode);
                }
            }
        }
    }
}
