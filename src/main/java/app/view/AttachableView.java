package app.view;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.Objects;

import app.cache.net.PlaybackError;
import app.capability.MediaSource2;
import app.capability.SourceOptions;
import app.player.ui.AttachStateListener;
import app.player.ui.LoadingOverlayView;
import app.task.ListenerAdapter;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import overlay.OverlayBanner;

/**
 * The playback screen's root: the content layer the runtime's player attaches to, the loading
 * overlay and the error banner above it. It is bound to one session (generation and id) at a
 * time and reports its first drawn frame once through readyCallback.
 */
public final class AttachableView extends FrameLayout {
    public final Content contentView;
    public final LoadingOverlayView loadingView;
    public final OverlayBanner errorBanner;
    public PlaybackError uiState = PlaybackError.DEFAULT;
    public MediaSource2 mediaSource;
    public Runnable readyCallback;
    public AttachStateListener attachListener;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    public boolean contentShown;
    public long generation = Long.MIN_VALUE;
    public String sessionId = "";
    /** The kind of app.cast.timer.DispatchTask that reports the host's first draw (host.AttachTask). */
    public static final int ATTACH_TOKEN = 19;
    /**
     * A drawn-frame report for the bound session (host.DrawTask, DispatchTask kind 20) counts only
     * while its token is the current drawToken; drawListener is the OnDrawListener waiting for it.
     */
    public long drawToken;
    public ViewTreeObserver.OnDrawListener drawListener;

    public AttachableView(PlaybackActivity activity) {
        super(activity);
        setBackgroundColor(Color.BLACK);
        contentView = new Content(activity);
        contentView.setFocusable(true);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = new LoadingOverlayView(activity);
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorBanner = new OverlayBanner(activity);
        addView(errorBanner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A session is taken when it is newer than the bound one, or is the bound one itself. */
    public boolean acceptsSession(long generation, String sessionId) {
        return generation > this.generation
                || (generation == this.generation && Objects.equals(sessionId, this.sessionId));
    }

    public void bindSession(long generation, String sessionId) {
        this.generation = generation;
        this.sessionId = sessionId == null ? "" : sessionId;
    }

    /** Drops a first-draw report that has not run yet. */
    public void clearPending() {
        if (readyTask != null) {
            removeCallbacks(readyTask);
            readyTask = null;
        }
    }

    public Runnable readyTask;

    /** Waits for the next frame to be drawn, then posts readyCallback once. */
    public void armFirstDraw() {
        final ViewTreeObserver observer = getViewTreeObserver();
        if (preDrawListener != null && observer.isAlive()) observer.removeOnPreDrawListener(preDrawListener);
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver current = getViewTreeObserver();
                if (current.isAlive()) current.removeOnPreDrawListener(this);
                if (preDrawListener == this) preDrawListener = null;
                Runnable callback = readyCallback;
                if (callback != null) {
                    readyTask = callback;
                    post(callback);
                }
                return true;
            }
        };
        observer.addOnPreDrawListener(preDrawListener);
        invalidate();
    }

    /** Called once the view is attached to a window. */
    public void start() {
        armFirstDraw();
    }

    /** Keeps the layers in order: content, then the loading overlay, then the error banner on top. */
    public void refreshLayers() {
        bringChildToFront(loadingView);
        bringChildToFront(errorBanner);
        contentView.setVisibility(contentView.contentKind == ContentKind.EMPTY ? View.INVISIBLE : View.VISIBLE);
        requestLayout();
        invalidate();
    }

    public void setProjectionStartupSource(ListenerAdapter source) {
        loadingView.setProjectionStartupSource(source);
    }

    public void setPlaybackBrandConfig(SourceOptions config) {
        loadingView.setPlaybackBrandConfig(config);
    }

    /** The layer the player's views go into, with the kind of content it shows. */
    public static final class Content extends FrameLayout {
        public ContentKind contentKind = ContentKind.EMPTY;

        public Content(PlaybackActivity activity) {
            super(activity);
        }
    }
}
