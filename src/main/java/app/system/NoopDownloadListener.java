/*
 * Gives a web view a download listener whose method body is empty, so a page's download request
 * leads to no action here.
 */
package app.system;

import android.webkit.DownloadListener;

// Ignores download requests.
public final class NoopDownloadListener implements DownloadListener {
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
    }
}
