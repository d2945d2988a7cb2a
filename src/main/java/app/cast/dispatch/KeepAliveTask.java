/*
 * Runs a repeating send on an RTSP client. Each run passes the result of the sender's a method
 * (called with 4, client.N, an empty map and client.K) to its d method, then reposts itself after
 * intervalMs. close stops the cycle by removing pending posts.
 */
package app.cast.dispatch;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.rtsp.b_2;
import com.google.android.exoplayer2.source.rtsp.c_2;

import java.io.Closeable;
import java.util.Collections;

import app.castplayer.Util;

public final class KeepAliveTask implements Runnable, Closeable {
   public final c_2 rtspClient;
   public final long intervalMs;
   public boolean running;
   public final Handler handler;

   public KeepAliveTask(c_2 rtspClient, long intervalMs) {
      this.rtspClient = rtspClient;
      this.intervalMs = intervalMs;
      this.handler = Util.createHandler(null);
   }

   @Override
   public void close() {
      this.running = false;
      this.handler.removeCallbacks(this);
   }

   @Override
   public void run() {
      c_2 client = this.rtspClient;
      b_2 sender = client.J;
      Uri uri = client.K;
      sender.d(sender.a(4, client.N, Collections.emptyMap(), uri));
      // The caller must post the first run; every later run comes only from this repost.
      this.handler.postDelayed(this, this.intervalMs);
   }
}
