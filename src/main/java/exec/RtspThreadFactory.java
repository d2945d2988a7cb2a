/*
 * Creates named threads for its owning TaskQueue and publishes each new thread into the owner's
 * pendingRef before returning it.
 */
package exec;

import app.cast.ThreadUtils;

import java.util.concurrent.ThreadFactory;

public final class RtspThreadFactory implements ThreadFactory {
  public RtspThreadFactory(TaskQueue owner) {
    this.owner = owner;
  }

  public final TaskQueue owner;

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = ThreadUtils.newNamedThread(runnable, "CastNativeRtspLifecycle", true);
    owner.pendingRef.set(thread);
    return thread;
  }
}
