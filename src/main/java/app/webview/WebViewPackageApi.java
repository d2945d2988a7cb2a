package app.webview;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

/** The public WebView provider lookup of API 26 on. */
public final class WebViewPackageApi {

    private WebViewPackageApi() {
    }

    public static PackageInfo getCurrentPackage() {
        return WebView.getCurrentWebViewPackage();
    }
}
