/*
 * Adds the request-based override of URL loading. It passes the URL and its main-frame flag to the
 * session's shared blocking check, whose result decides whether the web view skips the load.
 */
package app.system;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class UrlLoadingClient extends WebPageClient {
    public final WebPageSession owner;

    public UrlLoadingClient(WebPageSession owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return WebPageSession.shouldBlockUrl(this.owner, view, request.getUrl().toString(), request.isForMainFrame());
    }
}
