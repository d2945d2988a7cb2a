/*
 * A pre-draw gate that releases held audio once the first video frame can be seen. When it is
 * installed it captures the session and four generation counters. On each pre-draw it removes
 * itself if the host's session or any counter has moved on, and it keeps waiting while a
 * LoadingOverlayView tagged loadingTag is shown. Otherwise it removes itself and, holding the
 * session's lock, checks that the first frame is rendered and that the adapter, media and counters
 * still match. Only then does it send metadata with a StaleCheck built from the same counters; the
 * session state is published whether or not the check passes.
 */
package app.player.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import app.capability.PlaybackSession;
import app.capability.PlayerAdapter;
import app.capability.StaleCheck;
import player.legacy.LegacyPlayerUtils;

public final class FirstFrameGate implements ViewTreeObserver.OnPreDrawListener {
    public final PlayerView host;
    public final PlaybackSession player;
    public final long mediaGeneration;
    public final long adapterGeneration;
    public final long renderGeneration;
    public final long surfaceGeneration;

    public FirstFrameGate(PlayerView host, PlaybackSession player, long mediaGeneration, long adapterGeneration, long renderGeneration, long surfaceGeneration) {
        this.host = host;
        this.player = player;
        this.mediaGeneration = mediaGeneration;
        this.adapterGeneration = adapterGeneration;
        this.renderGeneration = renderGeneration;
        this.surfaceGeneration = surfaceGeneration;
    }

    @Override
    public final boolean onPreDraw() {
        PlaybackSession current = host.player;
        // Any mismatch means this gate belongs to an older media, adapter, render attempt or
        // surface, so it removes itself without releasing anything.
        if (current != player 
            || current.mediaGeneration != mediaGeneration 
            || current.getAdapterGeneration() != adapterGeneration 
            || current.getRenderAttempt() != renderGeneration 
            || current.getSurfaceGeneration() != surfaceGeneration) {
            host.clearPreDrawListener();
            // Every branch returns true, so the frame always draws; the gate only decides when
            // audio is released.
            return true;
        }
        
        View v = host;
        Object tag = LoadingOverlayView.loadingTag;
        boolean shouldWait = false;
        if (v != null) {
            View rootView = v.getRootView();
            View tagView = rootView == null ? null : rootView.findViewWithTag(LoadingOverlayView.loadingTag);
            if (tagView instanceof LoadingOverlayView && tagView.isShown()) {
                shouldWait = true;
            }
        }
        
        // Audio stays held while the startup overlay is still visible.
        if (shouldWait) {
            // preDrawPending makes the hold get logged once per wait instead of on every frame.
            if (!host.preDrawPending) {
                host.preDrawPending = true;
                LegacyPlayerUtils.logPlayback("visible-frame-audio-hold", "reason=startup-overlay-visible mediaGeneration=" + mediaGeneration);
            }
            return true;
        }
        
        // The listener is removed before the checks below, so if the confirmation is rejected this
        // gate does not retry it.
        host.clearPreDrawListener();
        long mGen = mediaGeneration;
        long aGen = adapterGeneration;
        long rGen = renderGeneration;
        long sGen = surfaceGeneration;
        
        PlayerAdapter adapter = null;
        StaleCheck check = null;
        long metaToken = 0;
        
        synchronized (current) {
            // The counters are compared again, this time as fields read while holding the
            // session's lock, together with the rendered flag, the adapter and the current media.
            boolean valid = current.mediaGeneration == mGen 
                && current.adapterGeneration == aGen 
                && current.renderAttempt == rGen 
                && current.surfaceGeneration == sGen;
                
            if (current.firstFrameRendered && current.adapter != null && current.currentMedia != null && valid) {
                adapter = current.adapter;
                // metaToken is the media generation read under the lock, which valid has just
                // shown equals mGen.
                metaToken = current.mediaGeneration;
                check = new StaleCheck(current, adapter, mGen, aGen, rGen, sGen);
                current.logStatus("first-frame-visible confirmed generation=" + metaToken);
            } else {
                current.logStatus("first-frame-visible rejected rendered=" + current.firstFrameRendered + 
                    " adapter=" + (current.adapter != null) + " item=" + (current.currentMedia != null) + 
                    " identityMatches=" + valid);
            }
        }
        
        // adapter stays null when the check is rejected, so only the state is published and no
        // metadata is sent.
        if (adapter == null) {
            current.publishState();
            return true;
        }
        
        // sendMetadata runs outside the synchronized block, using the adapter and token captured
        // inside it.
        adapter.sendMetadata(metaToken, check);
        current.publishState();
        LegacyPlayerUtils.logPlayback("visible-frame-audio-release", 
            "mediaGeneration=" + mediaGeneration + 
            " adapterGeneration=" + adapterGeneration + 
            " renderAttemptGeneration=" + renderGeneration + 
            " surfaceGeneration=" + surfaceGeneration);
        
        return true;
    }
}
