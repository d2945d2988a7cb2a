/*
 * Turns the session web view's page events into navigation-queue updates and error reports. Each
 * callback first checks that the event comes from the session's current web view, and most also
 * require the session to be active. History updates and page starts raise the queue's generation
 * and finish waiting commands as stale. A committed, visible page ends loading and reports the
 * start to the listener once. Main-frame failures report "loadFailed". Requests are filtered so
 * that only remote hosts resolving to no local address are loaded.
 */
package app.system;

import app.playback.ComponentHolder;
import app.playback.TimedSink;
import app.task.PlayerTaskRunnable;
import app.player.ui.SelectionState;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;

public class WebPageClient extends WebViewClient {
    public final WebPageSession owner;

    public WebPageClient(WebPageSession owner) {
        this.owner = owner;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (view == this.owner.webView && this.owner.isActive()) {
            this.owner.lastUrl = url;
            if (this.owner.pendingTask != null) {
                NavigationQueue queue = this.owner.pendingTask;
                SelectionState state = WebPageSession.scrollState(this.owner);
                // The back-forward index is read before locking. A back command in flight
                // completes as executed when the history now sits at the index the queue recorded
                // for it.
                int currentIndex = view.copyBackForwardList().getCurrentIndex();
                TimedSink listener;
                synchronized (queue) {
                    if (queue.closed) {
                        return;
                    }
                    // A command awaiting confirmation is finished as stale. The sink is kept so
                    // that its callback queue can be refreshed after the lock is released.
                    CommandBatch request = queue.awaitingConfirm;
                    listener = null;
                    if (request != null) {
                        queue.awaitingConfirm = null;
                        queue.completeEntry(request, "stale", "navigationChanged");
                        listener = queue.sink;
                    }
                    queue.navGeneration += 1L;
                    queue.scrollBounds = state;
                    queue.rejectAll("stale", "navigationChanged");
                    if (queue.inFlight != null && currentIndex == queue.backIndex) {
                        queue.completePending("executed", "");
                    }
                    queue.publishState();
                }
                // The refresh runs outside the synchronized block, so the queue's lock is not held
                // while the callback queue does its work.
                if (listener != null) {
                    EncryptedPayload payload = ((WebPageSession) listener.target).callbackQueue;
                    ComponentHolder holder = (ComponentHolder) payload.second;
                    if (holder != null) {
                        payload.refresh(holder, false);
                    }
                }
            }
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (view == this.owner.webView && this.owner.isActive()) {
            this.owner.lastUrl = url;
            // A new page start leaves paused mode and clears the recorded back press, so a release
            // from before the navigation cannot match.
            this.owner.paused = false;
            this.owner.gate.clear();
            if (this.owner.pendingTask != null) {
                NavigationQueue queue = this.owner.pendingTask;
                TimedSink listener = null;
                synchronized (queue) {
                    if (!queue.closed) {
                        CommandBatch request = queue.awaitingConfirm;
                        if (request != null) {
                            queue.awaitingConfirm = null;
                            queue.completeEntry(request, "stale", "navigationChanged");
                            listener = queue.sink;
                        }
                        queue.navGeneration += 1L;
                        // loading stays true until a visible commit that passes every check clears
                        // it.
                        queue.loading = true;
                        queue.rejectAll("stale", "navigationChanged");
                        queue.publishState();
                    }
                }
                if (listener != null) {
                    EncryptedPayload payload = ((WebPageSession) listener.target).callbackQueue;
                    ComponentHolder holder = (ComponentHolder) payload.second;
                    if (holder != null) {
                        payload.refresh(holder, false);
                    }
                }
            }
            // The hide timer restarts at 30 seconds from each page start, replacing any earlier
            // schedule.
            this.owner.module.mainHandler.removeCallbacks(this.owner.hideTask);
            this.owner.module.mainHandler.postDelayed(this.owner.hideTask, 30000L);
        }
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        // Commits for any URL other than the last one seen are ignored.
        if (view == this.owner.webView && this.owner.isActive() && url.equals(this.owner.lastUrl)) {
            // The page must be an allowed remote URL, the view must be shown and the session
            // dialog must be showing. Otherwise loading stays true and the hide timer keeps
            // running.
            if (!(LegacyMediaUtils.isAllowedRemoteUrl(url) && view.isShown()) || this.owner.dialog == null || !this.owner.dialog.isShowing()) {
                return;
            }
            if (this.owner.pendingTask != null) {
                NavigationQueue queue = this.owner.pendingTask;
                SelectionState state = WebPageSession.scrollState(this.owner);
                synchronized (queue) {
                    if (!queue.closed) {
                        queue.loading = false;
                        queue.scrollBounds = state;
                        queue.publishState();
                    }
                }
            }
            this.owner.module.mainHandler.removeCallbacks(this.owner.hideTask);
            // started guards the one-time start report. Later commits only refresh the queue
            // state, while the first also sends the listener code 5 and "webPageCommitVisible"
            // with the stored position.
            if (this.owner.started) {
                return;
            }
            long position = this.owner.position;
            this.owner.started = true;
            this.owner.module.mainHandler.removeCallbacks(this.owner.hideTask);
            if (this.owner.pendingTask != null) {
                this.owner.pendingTask.setScrollBounds(WebPageSession.scrollState(this.owner));
            }
            if (this.owner.listener != null) {
                this.owner.listener.reportCode(5, position);
                this.owner.listener.reportError(position, "webPageCommitVisible");
            }
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures for the current URL count. Errors in subresources and old URLs
        // are not reported.
        if (view == this.owner.webView && request.isForMainFrame() && request.getUrl().toString().equals(this.owner.lastUrl)) {
            this.owner.reportError("loadFailed");
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (view == this.owner.webView && request.isForMainFrame() && request.getUrl().toString().equals(this.owner.lastUrl)) {
            this.owner.reportError("loadFailed");
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load, whatever the view or URL. Only an error on the current
        // page is reported.
        handler.cancel();
        if (view == this.owner.webView && error.getUrl().equals(this.owner.lastUrl)) {
            this.owner.reportError("loadFailed");
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only public http(s) hosts pass; everything else gets the blocking response.
        boolean allowed = false;
        if (view == this.owner.webView && this.owner.isActive()) {
            String url = request.getUrl().toString();
            if (LegacyMediaUtils.isAllowedRemoteUrl(url)) {
                try {
                    String host = new URI(url).getHost();
                    if (!LegacyMediaUtils.isLocalHost(host)) {
                        boolean local = false;
                        for (InetAddress address : InetAddress.getAllByName(host)) {
                            if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isMulticastAddress() || NetworkInterface.getByInetAddress(address) != null) {
                                local = true;
                                break;
                            }
                        }
                        allowed = !local;
                    }
                } catch (Exception e) {
                    // Unresolvable or malformed hosts stay blocked.
                }
            }
        }
        // A blocked main-frame request also posts a task carrying the view and URL to the main
        // handler, because this method is called off the main thread.
        if (!allowed && request.isForMainFrame()) {
            String url = request.getUrl().toString();
            this.owner.module.mainHandler.post(new PlayerTaskRunnable(6, this, view, url));
        }
        // A null return lets the web view load normally. Otherwise the forbidden response replaces
        // the content.
        return allowed ? null : WebPageSession.forbiddenResponse();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older string-based overload always passes false as the main-frame flag.
        return WebPageSession.shouldBlockUrl(this.owner, view, url, false);
    }
}
