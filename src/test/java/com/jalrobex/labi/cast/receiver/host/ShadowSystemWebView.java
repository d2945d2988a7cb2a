package com.jalrobex.labi.cast.receiver.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part (for the launcher and the tests that name it): the system WebView's page engine loading a URL.
 * Robolectric's WebView records the URL and tells its clients nothing. Here loadUrl also loads the page: on a
 * background thread the client's shouldInterceptRequest sees the main-frame request and, unless it answers, the page
 * is fetched over HTTP (GET with the settings' user agent); then on the main looper the WebViewClient hears what a
 * WebView tells it, in a WebView's order: onReceivedHttpError for an error status or onReceivedError for a failed
 * connection, then onPageStarted, doUpdateVisitedHistory (the URL is in the history), onPageCommitVisible and
 * onPageFinished. A later load or destroy drops the earlier load's callbacks. No rendering, no JavaScript.
 */
@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
    @RealObject private WebView view;
    private volatile int loads;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        int load = ++loads;
        String userAgent = view.getSettings().getUserAgentString();
        WebViewClient client = getWebViewClient();
        Handler main = new Handler(Looper.getMainLooper());
        Thread loader = new Thread(() -> {
            WebResourceRequest request = new PageRequest(url);
            WebResourceResponse response = client == null ? null : client.shouldInterceptRequest(view, request);
            int error = 0;
            String description = "";
            if (response == null) {
                try {
                    response = fetch(url, userAgent);
                } catch (IOException e) {
                    error = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                            : e instanceof ConnectException ? WebViewClient.ERROR_CONNECT
                            : e instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT : WebViewClient.ERROR_UNKNOWN;
                    description = String.valueOf(e);
                }
            }
            WebResourceResponse page = response;
            int errorCode = error;
            String errorText = description;
            main.post(() -> {
                if (load != loads || wasDestroyCalled() || client == null || client != getWebViewClient()) {
                    return;
                }
                if (errorCode != 0) {
                    client.onReceivedError(view, request, new PageError(errorCode, errorText));
                } else if (page.getStatusCode() >= 400) {
                    client.onReceivedHttpError(view, request, page);
                }
                client.onPageStarted(view, url, null);
                pushEntryToHistory(url);
                client.doUpdateVisitedHistory(view, url, false);
                client.onPageCommitVisible(view, url);
                client.onPageFinished(view, url);
            });
        }, "system-webview-load");
        loader.setDaemon(true);
        loader.start();
    }

    private static WebResourceResponse fetch(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            int status = connection.getResponseCode();
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body != null) {
                body.readAllBytes();
                body.close();
            }
            Map<String, String> headers = new HashMap<>();
            connection.getHeaderFields().forEach((name, values) -> {
                if (name != null && !values.isEmpty()) headers.put(name, values.get(0));
            });
            String reason = connection.getResponseMessage();
            return new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), status,
                    reason == null || reason.isEmpty() ? "Unknown" : reason, headers, null);
        } finally {
            connection.disconnect();
        }
    }

    /** The page's main-frame GET, as a WebView hands it to its client. */
    private static final class PageRequest implements WebResourceRequest {
        private final Uri url;

        PageRequest(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() {
            return url;
        }

        @Override public boolean isForMainFrame() {
            return true;
        }

        @Override public boolean isRedirect() {
            return false;
        }

        @Override public boolean hasGesture() {
            return false;
        }

        @Override public String getMethod() {
            return "GET";
        }

        @Override public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }

    /** A failed connection's error, as a WebView hands it to its client. */
    private static final class PageError extends WebResourceError {
        private final int code;
        private final String description;

        PageError(int code, String description) {
            this.code = code;
            this.description = description;
        }

        @Override public int getErrorCode() {
            return code;
        }

        @Override public CharSequence getDescription() {
            return description;
        }
    }
}
