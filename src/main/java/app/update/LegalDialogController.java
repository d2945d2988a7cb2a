/*
 * Shows legal documents in a full-screen AlertDialog. The text either arrives in memory or is
 * fetched from a vetted URL on a background thread. openLegal picks the source from an
 * UpdateRequest, and openLegalUrl admits only https URLs on one fixed host with one of four paths.
 * Both paths end in showLegalDialog, which builds the view tree, replaces any open dialog and,
 * when no text is given, calls loadContent. showLegalDialog and loadContent share the loading
 * overlay through a TextView[] stored as that overlay's tag, and requestSeq numbers each load.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cast.CastLog;
import app.legal.LegalContentLoader;
import app.castplayer.NetworkMonitor;
import app.system.DialogKeyHandler;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class LegalDialogController {
    /**
     * The dialog most recently built. showLegalDialog dismisses and clears it before assigning a
     * new one, so this controller keeps at most one legal dialog open.
     */
    public AlertDialog dialog;
    public final CastLog settings;
    public final BitMatrix bridge;
    public final MainActivity activity;
    public final Handler handler;
    /**
     * Incremented by loadContent on every load. The new value is handed to DeferredLegalUiTask, so
     * each background load carries its own request number.
     */
    public int requestSeq;
    public final LegalContentLoader client;
    public final CastSettingsController factory;

    public LegalDialogController(MainActivity activity, Handler handler, LegalContentLoader client, CastLog settings, CastSettingsController factory) {
        this.activity = activity;
        this.handler = handler;
        this.client = client;
        this.settings = settings;
        this.factory = factory;
        // openLegal reaches the activity through this object's factory field and reaches this
        // controller through its controller field.
        this.bridge = new BitMatrix(this, factory);
    }

    /**
     * Maps a URL to a page key by substring. The privacy check runs first, so a string containing
     * both paths yields "privacy-policy", while null or an unmatched string yields null.
     */
    public static String getLegalPageKey(String value) {
        if (value == null) return null;
        if (value.contains("/privacy-policy")) return "privacy-policy";
        return value.contains("/user-agreement") ? "user-agreement" : null;
    }

    public void loadContent(String key, TextView label, ScrollView root, LinearLayout container) {
        int value = ++requestSeq;
        container.setVisibility(View.VISIBLE);
        // showLegalDialog tags the overlay with {stateLabel, retryButton}. If the tag is missing
        // or of another type, the reset below is skipped but the load still starts.
        Object stored = container.getTag();
        TextView[] views = stored instanceof TextView[] ? (TextView[]) stored : null;
        if (views != null) {
            if (views.length > 0 && views[0] != null) {
                // Puts the overlay back to its loading text and colour, so a retry after a failure
                // starts from the same state as a first load.
                views[0].setText("正在加载协议内容...");
                Theme theme = factory.activity.theme;
                views[0].setTextColor(theme.darkMode ? theme.secondaryTextColor : -10523782);
            }
            if (views.length > 1 && views[1] != null) {
                // Hides the retry button while the new load runs.
                views[1].setVisibility(View.GONE);
            }
        }
        // The fetch runs on a named worker thread. The task gets this controller, the URL, the
        // request number and all three views.
        new Thread(new DeferredLegalUiTask(this, key, value, label, root, container), "labi-legal-html").start();
    }

    public void openLegal(UpdateRequest request, int kind) {
        // Async requests carry their documents as text in request.cache, using second for kind 1
        // and third otherwise. That text is shown directly with an empty URL, and kind 2 asks for
        // the privacy variant with its revoke button.
        if (request.async) {
            BitMatrix localBridge = this.bridge;
            NetworkMonitor localSession = request.cache;
            if (localSession == null) {
                ((CastSettingsController) localBridge.factory).activity.showToast("协议链接不可用", true);
            } else {
                String text = kind == 1 ? (String) localSession.second : (String) localSession.third;
                String title = kind == 1 ? "用户协议" : "隐私政策";
                ((LegalDialogController) localBridge.controller).showLegalDialog(title, "", text, kind == 2);
            }
        } else {
            // Otherwise kind 1 takes the URL in callbacks.textColor and any other kind takes the
            // one in accentColor. The URL must then pass openLegalUrl's checks.
            OverlayCard localRequest = request.callbacks;
            openLegalUrl(kind == 1 ? (String) localRequest.textColor : (String) localRequest.accentColor);
        }
    }

    public void openLegalUrl(String value) {
        boolean valid = false;
        // A URL is accepted only when four checks pass: the isHttpUrl precheck, an https scheme,
        // the fixed host, and a path that is one of the two document paths with or without a
        // trailing slash. getPath excludes the query and fragment, so neither affects the match.
        if (LegalUrls.isHttpUrl(value)) {
            try {
                Uri uri = Uri.parse(value);
                String url = uri.getPath();
                valid = "https".equalsIgnoreCase(uri.getScheme())
                        && "legal.example".equalsIgnoreCase(uri.getHost())
                        && ("/legal/user-agreement".equals(url)
                        || "/legal/user-agreement/".equals(url)
                        || "/legal/privacy-policy".equals(url)
                        || "/legal/privacy-policy/".equals(url));
            } catch (Throwable ignored) {
                // A parse failure counts as a rejection and ends in the toast below.
                valid = false;
            }
            if (valid) {
                // The title follows the path, so any accepted URL without "/privacy-policy" is the
                // user agreement.
                String title = value != null && value.contains("/privacy-policy") ? "隐私政策" : "用户协议";
                showLegalDialog(title, value, null, "privacy-policy".equals(getLegalPageKey(value)));
                return;
            }
        }
        // Reached whenever any check above fails.
        factory.activity.showToast("协议链接不可用", true);
    }

    /**
     * key is the title, response is the URL to load, location is text to show directly (it wins
     * when non-null), and bool marks the privacy page.
     */
    public void showLegalDialog(String key, String response, String location, boolean bool) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        CastSettingsController local = factory;
        Theme theme = local.activity.theme;
        Context context = activity;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(local.dp(32), local.dp(20), local.dp(32), local.dp(18));
        layout.setBackgroundColor(theme.backgroundColor);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Minimum sizes equal to the display make the content fill the screen even before the
        // window layout below is applied.
        layout.setMinimumWidth(metrics.widthPixels);
        layout.setMinimumHeight(metrics.heightPixels);

        TextView textView = local.activity.createLabel(key, 24, true, theme.textColor);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, local.dp(38)));

        TextView button = local.activity.createButton("返回", false);
        // The revoke-consent button exists only on the privacy page and only when the activity
        // reports its runtime ready. Otherwise it is null, which changes the focus chain and the
        // button row below.
        TextView button2 = bool && local.activity.isRuntimeReady()
                ? local.activity.createButton("撤回同意", false)
                : null;

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setPadding(local.dp(18), local.dp(16), local.dp(18), local.dp(16));
        frameLayout.setBackground(MainActivity.roundedBackground(local.activity, theme.darkMode ? theme.panelColor : -1033,
                local.dp(10), theme.borderColor, 1));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setBackgroundColor(Color.TRANSPARENT);

        TextView contentView = local.activity.createLabel("", 14, false, theme.textColor);
        contentView.setIncludeFontPadding(false);
        contentView.setLineSpacing(0.0f, 1.08f);
        contentView.setLinkTextColor(theme.linkColor);
        contentView.setPadding(0, 0, local.dp(8), 0);
        scrollView.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout stateLayout = new LinearLayout(context);
        stateLayout.setOrientation(LinearLayout.VERTICAL);
        stateLayout.setGravity(Gravity.CENTER);
        stateLayout.setBackgroundColor(theme.darkMode ? theme.panelColor : -1033);

        TextView stateLabel = local.activity.createLabel("正在加载协议内容...", 16, false,
                theme.darkMode ? theme.secondaryTextColor : -10523782);
        stateLabel.setGravity(Gravity.CENTER);
        stateLayout.addView(stateLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView actionButton = local.activity.createButton("重试", false);
        actionButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(local.dp(136), local.dp(46));
        buttonLp.setMargins(0, local.dp(18), 0, 0);
        stateLayout.addView(actionButton, buttonLp);
        // This tag is the handshake with loadContent, which finds the label at index 0 and the
        // retry button at index 1.
        stateLayout.setTag(new TextView[]{stateLabel, actionButton});

        // At the end of the text, DPAD down moves focus to the revoke button when present, else to
        // the back button.
        TextView focusView = button2 == null ? button : button2;
        scrollView.setOnKeyListener(new ScrollKeyListener2(this, scrollView, focusView, 0));

        frameLayout.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Because it is added after the scroll view, the overlay is drawn over it in the
        // FrameLayout until hidden.
        frameLayout.addView(stateLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Zero height with weight 1 lets the text area take all the height left between the title
        // and the button row.
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        contentLp.setMargins(0, local.dp(12), 0, 0);
        layout.addView(frameLayout, contentLp);

        LinearLayout buttonRow = MainActivity.createRowLayout(local.activity);
        buttonRow.setGravity(Gravity.CENTER);
        if (button2 != null) {
            LinearLayout.LayoutParams revokeLp = new LinearLayout.LayoutParams(local.dp(136), local.dp(46));
            revokeLp.rightMargin = local.dp(16);
            buttonRow.addView(button2, revokeLp);
        }
        buttonRow.addView(button, new LinearLayout.LayoutParams(local.dp(136), local.dp(46)));

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.setMargins(0, local.dp(12), 0, 0);
        layout.addView(buttonRow, rowLp);

        // The dialog must exist before the revoke listener is built, because that listener
        // receives it.
        dialog = new AlertDialog.Builder(context).setView(layout).create();
        if (button2 != null) {
            button2.setOnClickListener(new ConsentActionClickListener(0, this, dialog, button2));
            button2.setOnKeyListener(new ScrollFocusKeyListener(scrollView, button, 0));
        }
        dialog.setOnKeyListener(new DialogKeyHandler(1, this));
        dialog.setOnDismissListener(new DismissStateListener(this));
        // Touches outside the window do not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        button.setOnClickListener(new ActionClickListener(1, this));
        button.setOnKeyListener(new ScrollFocusKeyListener(scrollView, button2, 1));

        // The window layout is applied after show(). MATCH_PARENT in setLayout makes the window
        // match the screen in both directions.
        dialog.show();
        if (dialog != null) {
            ReceiverUiUtils.applyTransparentWindow(dialog.getWindow(), layout, -1);
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layout.requestLayout();

        // Text passed in directly is shown at once; otherwise it is loaded from the given URL.
        if (location != null) {
            // The overlay is hidden and focus goes to the scroll view, so DPAD keys reach
            // ScrollKeyListener2 at once.
            stateLayout.setVisibility(View.GONE);
            contentView.setText(location);
            scrollView.setVisibility(View.VISIBLE);
            scrollView.requestFocus();
        } else {
            RetryClickListener retryClickListener = new RetryClickListener(this, response, contentView, scrollView, stateLayout);
            Object tagObj = stateLayout.getTag();
            TextView[] tagViews = tagObj instanceof TextView[] ? (TextView[]) tagObj : null;
            // The retry button gets a RetryClickListener built from the same URL and views that
            // loadContent receives below.
            if (tagViews != null && tagViews.length > 1 && tagViews[1] != null) {
                tagViews[1].setOnClickListener(retryClickListener);
            }
            loadContent(response, contentView, scrollView, stateLayout);
        }
    }
}
