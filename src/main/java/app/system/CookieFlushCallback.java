/*
 * Runs after a cookie-store operation finishes. It flushes the cookie store, sets whether cookies
 * are accepted, resets the page's engine gate and asks the active channel to create its engine. If
 * any step throws a runtime or linkage error, the gate is marked failed, the page's capability is
 * reset and the active channel receives an "engineUnavailable" error.
 */
package app.system;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.pelvilia.receiver.webpage.WebPageModule;

public final class CookieFlushCallback implements ValueCallback {
    public final WebPageModule page;
    public final boolean acceptCookies;

    public CookieFlushCallback(boolean acceptCookies, WebPageModule page) {
        this.acceptCookies = acceptCookies;
        this.page = page;
    }

    @Override
    public final void onReceiveValue(Object cleared) {
        boolean accept = acceptCookies;
        WebPageModule webPage = page;
        // The value passed to the callback is ignored. Both branches set loaded to false, so a
        // later load always starts from a gate that is not marked loaded.
        try {
            CookieManager.getInstance().flush();
            CookieManager.getInstance().setAcceptCookie(accept);
            PageState state = webPage.engineGate;
            state.failed = false;
            state.loaded = false;
            if (webPage.activeChannel != null) {
                webPage.activeChannel.createEngine();
            }
        } catch (RuntimeException | LinkageError e) {
            PageState state = webPage.engineGate;
            state.failed = true;
            state.loaded = false;
            webPage.resetCapability();
            if (webPage.activeChannel != null) {
                webPage.activeChannel.reportError("engineUnavailable");
            }
        }
    }
}
