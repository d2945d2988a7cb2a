/*
 * One Runnable that does one of three jobs, chosen by which constructor built it. Mode 1 loads a
 * legal document through the controller's client and renders it to HTML. It then logs where the
 * content came from and posts a mode 0 task to the controller's handler, or an EventTask on
 * failure. Mode 0 puts the HTML into the dialog's text view, but only if that request is still the
 * current one. Mode 2 continues an update check for a PlaybackAdapter. The generic fields hold
 * different types per mode, so run() casts them according to the constructor that set them.
 */
package app.update;

import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.legal.Callback;
import app.playback.PlaybackAdapter;
import app.castplayer.EventTask;
import app.cast.CastLog;
import app.content.CacheWriter;
import cast.route.JsonParser;

public final class DeferredLegalUiTask implements Runnable {
    /**
     * Set only by the constructors: 0 to show the result, 1 to load, 2 to continue the update
     * check.
     */
    public final int mode;
    /**
     * A LegalDialogController in modes 0 and 1. A PlaybackAdapter in mode 2.
     */
    public final Object owner;
    /**
     * The content TextView in modes 0 and 1. An UpdateCheckTask in mode 2.
     */
    public final Object view;
    /**
     * Rendered HTML in mode 0, the legal type string in mode 1, and an UpdateRequest in mode 2.
     */
    public final Object payload;
    /**
     * A ScrollView in modes 0 and 1. A LegalAcceptanceStore in mode 2.
     */
    public final Object scroll;
    /**
     * In modes 0 and 1, the controller's request sequence at the moment the load began. In mode 2,
     * the id passed on to UpdateCheckTask.execute.
     */
    public final int requestId;
    /**
     * The loading LinearLayout in modes 0 and 1. A Callback in mode 2.
     */
    public final Object layout;

    public DeferredLegalUiTask(PlaybackAdapter playbackAdapter, UpdateCheckTask updateCheckTask, UpdateRequest updateRequest, LegalAcceptanceStore store, int id, Callback legalCallback) {
        this.mode = 2;
        this.owner = playbackAdapter;
        this.view = updateCheckTask;
        this.payload = updateRequest;
        this.scroll = store;
        this.requestId = id;
        this.layout = legalCallback;
    }

    @Override
    public final void run() {
        int i = this.mode;
        if (i == 0) {
            // Shows the loaded text if the dialog that requested it is still open.
            LegalDialogController controller = (LegalDialogController) this.owner;
            // DismissStateListener increments requestSeq on every dismiss, so a result from an
            // earlier dialog no longer matches and is dropped. For example, a load started with id
            // 3 is ignored after a dismiss raises requestSeq to 4.
            if (this.requestId == controller.requestSeq && controller.dialog != null && !controller.factory.activity.destroyed) {
                ((TextView) this.view).setText((String) this.payload);
                ((TextView) this.view).setTextColor(controller.factory.activity.palette.textColor);
                ((ScrollView) this.scroll).scrollTo(0, 0);
                ((LinearLayout) this.layout).setVisibility(View.GONE);
                ((ScrollView) this.scroll).requestFocus();
            }
            return;
        }
        if (i == 1) {
            // Loads the document and posts the result back through the handler.
            String legalType = (String) this.payload;
            int id = this.requestId;
            TextView textView = (TextView) this.view;
            ScrollView scroll = (ScrollView) this.scroll;
            LinearLayout spinner = (LinearLayout) this.layout;
            LegalDialogController controller = (LegalDialogController) this.owner;
            Handler handler = controller.handler;
            CastLog log = controller.settings;
            try {
                // load returns a JsonParser. Its json is rendered to HTML, and its position says
                // where the content came from.
                JsonParser content = controller.client.load(legalType);
                String html = CacheWriter.render(content.json);
                String type = LegalDialogController.getLegalPageKey(legalType);
                String locale;
                try {
                    // The locale is read as a query parameter of legalType treated as a URI. If
                    // anything here throws, the default locale is used, so logging never fails.
                    locale = LegalUrls.normalizeLocale(Uri.parse(legalType).getQueryParameter("locale"));
                } catch (Throwable e) {
                    locale = LegalUrls.defaultLocale();
                }
                String sourceLabel;
                // Positions 1, 2 and 3 map to labels for the log. Any other value is logged as the
                // text "null".
                switch (content.position) {
                    case 1:
                        sourceLabel = "REMOTE";
                        break;
                    case 2:
                        sourceLabel = "CACHE";
                        break;
                    case 3:
                        sourceLabel = "ASSET";
                        break;
                    default:
                        sourceLabel = "null";
                        break;
                }
                log.debug("app-legal", "legal-content-loaded", "type=" + type + " locale=" + locale + " source=" + sourceLabel);
                // The result is posted with the same id, so the staleness check in mode 0 still
                // applies on the handler's thread.
                handler.post(new DeferredLegalUiTask(controller, id, textView, html, scroll, spinner));
            } catch (Throwable error) {
                String type = LegalDialogController.getLegalPageKey(legalType);
                String locale;
                try {
                    locale = LegalUrls.normalizeLocale(Uri.parse(legalType).getQueryParameter("locale"));
                } catch (Throwable e2) {
                    locale = LegalUrls.defaultLocale();
                }
                log.warn("app-legal", "legal-content-load-failed", "type=" + type + " locale=" + locale + " error=" + error.getClass().getSimpleName());
                handler.post(new EventTask(controller, id, spinner, 4));
            }
            return;
        }
        // Any mode other than 0, 1 or 2 does nothing.
        if (i != 2) {
            return;
        }
        PlaybackAdapter adapter = (PlaybackAdapter) this.owner;
        // Stops when the adapter's activity is gone or the update task is no longer open.
        if (adapter.isActivityGone()) {
            return;
        }
        UpdateCheckTask task = (UpdateCheckTask) this.view;
        if (!task.isOpen()) {
            return;
        }
        UpdateRequest request = (UpdateRequest) this.payload;
        // An async request with no cache is deferred to LegalManager.runIfReady with step 0.
        // Otherwise the task runs now with the current time, using step 2 as the done step and
        // step 1 for both of the last two callbacks.
        if (request.async && request.cache == null) {
            PlaybackUpdateStep step = new PlaybackUpdateStep(adapter, 0);
            LegalManager.runIfReady(request.locale, step);
        } else {
            PlaybackUpdateStep retryStep = new PlaybackUpdateStep(adapter, 1);
            long now = System.currentTimeMillis();
            PlaybackUpdateStep doneStep = new PlaybackUpdateStep(adapter, 2);
            task.execute((LegalAcceptanceStore) this.scroll, this.requestId, now, (Callback) this.layout, doneStep, retryStep, retryStep);
        }
    }

    /**
     * Mode 0 result task, posted from a mode 1 load with the HTML it produced.
     */
    public DeferredLegalUiTask(LegalDialogController request, int id, TextView textView, String html, ScrollView scroll, LinearLayout spinner) {
        this.mode = 0;
        this.owner = request;
        this.requestId = id;
        this.view = textView;
        this.payload = html;
        this.scroll = scroll;
        this.layout = spinner;
    }

    /**
     * Mode 1 load task. The same views and id are passed on to the mode 0 task that shows the
     * result.
     */
    public DeferredLegalUiTask(LegalDialogController controller, String legalType, int id, TextView textView, ScrollView scroll, LinearLayout spinner) {
        this.mode = 1;
        this.owner = controller;
        this.payload = legalType;
        this.requestId = id;
        this.view = textView;
        this.scroll = scroll;
        this.layout = spinner;
    }
}
