/*
 * Depending on the constructor, this class plays one of two roles. With an ExecutorService and an
 * RtspEventHandler, it queues FrameTasks in an ArrayDeque guarded by lock and runs them through
 * the executor, reporting the first failure once as a VideoFrameProcessingException. With the
 * no-argument constructor it holds a main-looper Handler and a DispatchTask, and
 * register/unregister manage a connectivity broadcast receiver. In the receiver role, released
 * means a receiver is registered. In the executor role, it means no more work is accepted.
 */
package app.player.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.cache.net.MultiEventReceiver;
import app.cache.net.RtspEventHandler;
import app.cast.timer.DispatchTask;
import cast.extension.DebugFaultRouter;
import app.effect.FrameTask;
import app.effect.QueueDrainTask;
import app.effect.ReleaseTask;
import app.effect.TaskWrapper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.VideoFrameProcessingException;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** Task executor for frame processing; also hosts connectivity receiver registration. */
public final class FrameProcessor {
  public final Object executor;
  public final Object errorListener;
  /**
   * This object is only set by the ExecutorService constructor and by register. Under the
   * no-argument constructor it stays null until register, so the enqueue, submit2, onError and
   * releaseBlocking methods are meant for the executor role.
   */
  public Object lock;
  public Object pending;
  public boolean released;

  public FrameProcessor(PlayerHolder executor, PlayerHolder errorListener) {
    this.pending = new DispatchTask(11, this);
    this.executor = executor;
    this.errorListener = errorListener;
  }

  public synchronized void register(Context context, DebugFaultRouter callback) {
    if (released || context == null) {
      return;
    }
    // The callback replaces pending, and the new receiver is kept in lock until unregister.
    this.pending = callback;
    lock = new MultiEventReceiver(6, this);
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver((MultiEventReceiver) lock, filter);
    released = true;
  }

  public synchronized void unregister(Context context) {
    ((Handler) executor).removeCallbacks((DispatchTask) errorListener);
    if (released) {
      if (context != null) {
        try {
          MultiEventReceiver receiver = (MultiEventReceiver) lock;
          if (receiver != null) {
            context.unregisterReceiver(receiver);
          }
        } catch (Exception ignored) {
        }
      }
      released = false;
      pending = null;
      lock = null;
    } else {
      pending = null;
      lock = null;
    }
  }

  public FrameProcessor(ExecutorService executor, RtspEventHandler errorListener) {
    this.executor = executor;
    this.errorListener = errorListener;
    this.lock = new Object();
    this.pending = new ArrayDeque();
  }

  public FrameProcessor() {
    Handler handler = new Handler(Looper.getMainLooper());
    this.errorListener = new DispatchTask(28, this);
    this.executor = handler;
  }

  public void enqueue(FrameTask task) {
    synchronized (lock) {
      if (released) {
        return;
      }
      ((ArrayDeque) pending).add(task);
    }
    // A drain task is queued after the lock is released, one for each enqueued task.
    QueueDrainTask worker = new QueueDrainTask(this);
    submit2(worker);
  }

  public void submit2(FrameTask r) {
    RejectedExecutionException pending;
    synchronized (lock) {
      if (released) {
        return;
      }
      try {
        TaskWrapper task = new TaskWrapper(this, false, r);
        ((ExecutorService) executor).submit(task);
        // The exception is captured under the lock, and onError is called after the lock is
        // released.
        pending = null;
      } catch (RejectedExecutionException e) {
        pending = e;
      }
    }
    if (pending != null) {
      onError(pending);
    }
  }

  public void onError(Exception e) {
    synchronized (lock) {
      if (released) {
        return;
      }
      // Only the first error gets past this point. Later errors and submissions are dropped.
      released = true;
    }
    VideoFrameProcessingException vfpException =
        VideoFrameProcessingException.from(e, C.TIME_UNSET);
    ((RtspEventHandler) this.errorListener).onDecoderError(vfpException);
  }

  public void releaseBlocking(ReleaseTask task) throws InterruptedException {
    synchronized (lock) {
      // The release blocks new work and clears queued tasks before the final wrapped task is
      // submitted.
      released = true;
      ((ArrayDeque) pending).clear();
    }
    TaskWrapper task2 = new TaskWrapper(this, true, task);
    ((ExecutorService) executor).submit(task2);
    ((ExecutorService) executor).shutdown();
    // shutdown stops new submissions. If the final task and any running tasks do not finish within
    // 500 ms, a release timeout is reported instead of blocking longer.
    if (!((ExecutorService) executor)
        .awaitTermination(500L, TimeUnit.MILLISECONDS)) {
      ((RtspEventHandler) errorListener)
          .onDecoderError(
              new VideoFrameProcessingException(
                  "Release timed out. OpenGL resources may not be cleaned up properly."));
    }
  }
}
