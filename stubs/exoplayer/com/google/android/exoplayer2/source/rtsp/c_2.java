// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.c_2 (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. This is the RTSP client: its session
// state, its message sender (J) and control channel (L), and the requests awaiting a response.
package com.google.android.exoplayer2.source.rtsp;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public class c_2 {

    /** Told when a session request fails. */
    public interface SessionInfoListener {
        /** onSessionTimelineRequestFailed. */
        void c(String message, Throwable cause);
    }

    public final SessionInfoListener B;
    /** User agent. */
    public final String D;
    /** Message sender. */
    public final b_2 J;
    /** Session URI (replaced on redirect). */
    public Uri K;
    public final RtspMessageChannel L;
    /** Credentials from the URI's user info (auth.Authenticator), null without. */
    public Object M;
    /** Session id from the SETUP response, null before. */
    public String N;
    /** Session timeout from the SETUP response (60 s when the server names none). */
    public long sessionTimeoutMs = 60000L;
    /** The keep-alive the PLAY answer starts, null before. */
    public app.cast.dispatch.KeepAliveTask keepAlive;
    /** The server's last authentication challenge. */
    public RtspAuthenticationInfo Q;
    /** RTSP state: -1 uninitialized, 0 init, 1 ready, 2 playing. */
    public int R = -1;
    /** An authenticated retry was sent. */
    public boolean U;
    public boolean debugLogging;
    public final SparseArray<Object> pendingRequests = new SparseArray<>();
    /** The last DESCRIBE and SETUP answers and the last error. */
    public Object describeResult;
    public Object setupResult;
    public Throwable error;

    public c_2(SessionInfoListener listener, String userAgent, Uri uri, RtspMessageChannel channel) {
        B = listener;
        D = userAgent;
        K = uri;
        L = channel;
        J = new b_2(this);
    }

    public static b_2 a(c_2 client) {
        return client.J;
    }

    public static Uri b(c_2 client) {
        return client.K;
    }

    public static SparseArray<Object> c(c_2 client) {
        return client.pendingRequests;
    }

    /** Reports an RTSP error to the session listener. */
    public static void d(c_2 client, Throwable error) {
        client.error = error;
        if (client.B != null) {
            client.B.c(error.getMessage(), error);
        }
    }

    /** Logs an RTSP message when debug logging is on. */
    public static void e(c_2 client, List<?> lines) {
        if (client.debugLogging) {
            Log.d("RtspClient", android.text.TextUtils.join("\n", lines));
        }
    }

    /**
     * Sends data on interleaved channel; the callback (a Consumer of Exception) gets null once sent or
     * the error.
     */
    @SuppressWarnings("unchecked")
    public void i(int channel, byte[] data, Object callback) {
        boolean sent = L.a(channel, data);
        if (callback instanceof Consumer) {
            ((Consumer<Exception>) callback).accept(sent ? null
                    : (L.error != null ? L.error : new IOException("Interleaved channel " + channel + " not sent")));
        }
    }
}
