/*
 * Full-screen black overlay that shows a loading or error message. For remote streams with a
 * usable brand config, it also shows a brand badge in the top-left corner. showState records the
 * source and text and brings the overlay to the front unless it is suppressed. retryRunnable is
 * kept posted at most once, and only while a projection source is set, the view is shown and it is
 * not suppressed. Attach, detach and visibility changes all re-check those conditions.
 */
package app.player.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

import app.capability.MediaSource2;
import app.task.ListenerAdapter;
import app.capability.SourceOptions;
import app.cast.timer.DispatchTask;
import player.legacy.LegacyPlayerUtils;

public final class LoadingOverlayView extends FrameLayout {
    /**
     * Every instance carries this tag, so callers can find the overlay with findViewWithTag.
     */
    public static final Object loadingTag = new Object();

    public final TextView loadingText;
    public final LinearLayout brandLayout;
    public final ImageView brandLogo;
    public final TextView brandText;
    public final FrameLayout loadingLayer;

    public SourceOptions brandConfig = SourceOptions.DISABLED;
    public String statusKey = "";
    public CharSequence overrideText;
    public CharSequence fallbackText;
    /** The session (generation and id) the startup cover belongs to; DispatchTask kind 20 hides it for that one only. */
    public long generation = Long.MIN_VALUE;
    public String sessionId = "";
    public String statusCode = "";

    public ListenerAdapter projectionSource;
    public MediaSource2 currentSource;
    public boolean suppressed;

    public final DispatchTask retryRunnable = new DispatchTask(12, this);

    public LoadingOverlayView(PlaybackActivity context) {
        super(context);
        setTag(loadingTag);
        setBackgroundColor(0xFF000000);
        setClickable(false);
        setFocusable(false);

        loadingLayer = LegacyMediaUtils.createLoadingOverlay(context);
        // Child views are looked up by string tags in layouts built by LegacyMediaUtils; if a tag
        // is absent, findViewWithTag returns null and the next call throws NullPointerException.
        loadingText = (TextView) loadingLayer.findViewWithTag("loading-text");
        loadingText.setText("正在加载...");
        addView(loadingLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        brandLayout = LegacyMediaUtils.createBrandBadge(context);
        brandLogo = (ImageView) brandLayout.findViewWithTag("brand-logo");
        brandText = (TextView) brandLayout.findViewWithTag("brand-text");
        brandLayout.setVisibility(View.GONE);

        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        brandParams.setMargins(LegacyMediaUtils.dpToPx(context, 24),
                LegacyMediaUtils.dpToPx(context, 24), 0, 0);
        addView(brandLayout, brandParams);
        // Starts hidden; only showState makes it visible.
        setVisibility(View.GONE);
    }

    public void setPlaybackBrandConfig(SourceOptions config) {
        // A null config is replaced by DISABLED, so updateBrand never dereferences null.
        brandConfig = config == null ? SourceOptions.DISABLED : config;
        updateBrand();
    }

    public void setProjectionStartupSource(ListenerAdapter source) {
        projectionSource = source;
        // Re-checks the retry posting, so passing null cancels any pending retry.
        scheduleRetry();
    }

    public final void updateBrand() {
        // The badge shows only when both hold; any other case hides it.
        if (brandConfig.isUsable() && LegacyPlayerUtils.isRemoteStream(currentSource, false)) {
            brandLogo.setImageResource(brandConfig.name);
            brandText.setText(brandConfig.title);
            brandLayout.setVisibility(View.VISIBLE);
        } else {
            brandLayout.setVisibility(View.GONE);
        }
    }

    public final void scheduleRetry() {
        // Removing first keeps at most one pending copy, and when the conditions fail the removal
        // alone cancels the retry.
        removeCallbacks(retryRunnable);
        if (projectionSource != null && isShown() && !suppressed) {
            post(retryRunnable);
        }
    }

    public final void showState(String status, MediaSource2 source) {
        // Compared by reference; a different source clears the fallback text, so one source's
        // message is not carried over to the next.
        if (currentSource != source) {
            fallbackText = null;
        }
        currentSource = source;
        updateLoadingText(status);
        // While suppressed, the overlay is hidden, but statusCode and the label have already been
        // updated, so the text is current when it is shown again.
        if (suppressed) {
            setVisibility(View.GONE);
            return;
        }
        loadingLayer.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        updateBrand();
        bringToFront();
    }

    public final void updateLoadingText(String status) {
        statusCode = status;
        String text;
        if ("receiver.loading".equals(status)) {
            text = "正在加载...";
        } else if ("receiver.error.playback".equals(status)) {
            text = "播放失败，请换一个视频再试";
        } else {
            text = "";
        }
        // Precedence is overrideText, then fallbackText, then the status text, then the default
        // loading text for unknown statuses. For example, receiver.error.playback with both texts
        // null shows the playback-failure message.
        CharSequence display = overrideText != null ? overrideText
                : (fallbackText != null ? fallbackText : (text.length() != 0 ? text : "正在加载..."));
        // The text is set only when it differs, which avoids redundant setText calls.
        if (!TextUtils.equals(loadingText.getText(), display)) {
            loadingText.setText(display);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleRetry();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the retry before super, so no retry stays queued on a detached view.
        removeCallbacks(retryRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Called from the super constructor before the field is assigned.
        if (retryRunnable != null) {
            scheduleRetry();
        }
    }
}
