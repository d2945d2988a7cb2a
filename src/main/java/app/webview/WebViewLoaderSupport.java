package app.webview;

import android.webkit.WebView;

/** The WebView provider's class loader (API 28 on). */
public final class WebViewLoaderSupport {

    private WebViewLoaderSupport() {
    }

    public static ClassLoader resolveLoader() {
        return WebView.getWebViewClassLoader();
    }
}
