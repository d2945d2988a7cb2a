/*
 * Static Android helpers: parse HTML into a Spanned with no flags, and make service-worker
 * settings block network loads.
 */
package app.playback;

import android.text.Html;
import android.text.Spanned;
import android.webkit.ServiceWorkerWebSettings;

public abstract class HtmlUtil {
    public static Spanned htmlToSpanned(String html) {
        return Html.fromHtml(html, 0);
    }

    public static void blockNetworkLoads(ServiceWorkerWebSettings settings) {
        settings.setBlockNetworkLoads(true);
    }
}
