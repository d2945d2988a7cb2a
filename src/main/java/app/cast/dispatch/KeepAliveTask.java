package app.cast.dispatch;

import common.LogHolder;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.rtsp.b_2;
import com.google.android.exoplayer2.source.rtsp.c_2;

import java.io.Closeable;

/**
 * Sends a GET_PARAMETER request on the client's URI every intervalMs until close() removes the
 * pending callback.
 */
public final class KeepAliveTask implements Runnable, Closeable {
   public final c_2 rtspClient;
   public final long intervalMs;
   public boolean running;
   public final Handler handler;

   public KeepAliveTask(c_2 rtspClient, long intervalMs) {
      this.rtspClient = rtspClient;
      this.intervalMs = intervalMs;
      this.handler = V0.H_2.n(null);
   }

   @Override
   public void close() {
      this.running = false;
      this.handler.removeCallbacks(this);
   }

   /**
    * Reposts itself after each send, so one post starts the repeating cycle.
    */
   @Override
   public void run() {
      c_2 client = this.rtspClient;
      b_2 sender = client.J;
      Uri uri = client.K;
      sender.d(sender.a(4, client.N, LogHolder.METHOD_GET_PARAMETER, uri));
      this.handler.postDelayed(this, this.intervalMs);
   }
}
