/*
 * A web chrome client that refuses every prompt it handles. Geolocation is denied, page permission
 * requests are denied, and the file chooser receives null.
 */
package app.system;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Denies geolocation and page permission requests and cancels file choosers.
public final class PermissionChromeClient extends WebChromeClient {
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The final false means the denial is not retained, so later prompts from the same origin
        // come here again.
        callback.invoke(origin, false, false);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback callback, FileChooserParams params) {
        callback.onReceiveValue(null);
        // Returning true tells the web view the chooser was handled, so it shows none of its own.
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }
}
