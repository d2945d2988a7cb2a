/*
 * Gives this process's WebView data its own directory suffix. The call must come before any
 * WebView is created in the process, and needs API 28.
 */
package app.system;

import android.webkit.WebView;

public abstract class WebViewSetup {

    public static void applyDataDirectorySuffix() {
        WebView.setDataDirectorySuffix("receiver-web-page");
    }
}
