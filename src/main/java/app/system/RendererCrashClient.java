/*
 * Extends the URL-loading client so that when the session's own web view loses its renderer
 * process, the session reports "rendererExited".
 */
package app.system;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public final class RendererCrashClient extends UrlLoadingClient {
    public final WebPageSession owner;

    public RendererCrashClient(WebPageSession owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view == this.owner.webView) {
            this.owner.reportError("rendererExited");
        }
        // Returning true tells the web view the loss was handled, so the app process is not
        // killed.
        return true;
    }
}
