// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.a_2 (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. This is the RTSP client's handler of
// successful responses (app/task/DispatchRunnable kind 4): it moves the session state on and sends the
// next request.
package com.google.android.exoplayer2.source.rtsp;

import app.cast.dispatch.KeepAliveTask;
import app.cast.dispatch.LinePatterns;

import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import java.util.Collections;

public class a_2 {

    public final c_2 b;

    public a_2(c_2 client) {
        this.b = client;
    }

    /** DESCRIBE answered: keeps the session description. */
    public void a(Object describeResponse) {
        b.describeResult = describeResponse;
    }

    /** OPTIONS answered: the session starts and is described. */
    public void b(Object optionsResponse) {
        if (b.R == -1) {
            b.R = 0;
        }
        b_2 sender = c_2.a(b);
        sender.d(sender.a(2, b.N, Collections.singletonMap("Accept", "application/sdp"), c_2.b(b)));
    }

    /** PAUSE answered. */
    public void c() {
        b.R = 1;
    }

    /** PLAY answered: the session plays, kept open by a request every half session timeout. */
    public void d(Object playResponse) {
        b.R = 2;
        if (b.keepAlive == null) {
            b.keepAlive = new KeepAliveTask(b, b.sessionTimeoutMs / 2);
            b.keepAlive.running = true;
            b.keepAlive.handler.postDelayed(b.keepAlive, b.keepAlive.intervalMs);
        }
    }

    /** SETUP answered (the session header and transport): the session is ready under the server's id. */
    public void e(Object setupResponse) {
        b.setupResult = setupResponse;
        LinePatterns.SessionHeader session = (LinePatterns.SessionHeader) ((EncryptedPayload) setupResponse).first;
        b.N = session.sessionId;
        b.sessionTimeoutMs = session.timeoutMs;
        b.R = 1;
    }
}
