package app.cast.timer;

import app.capability.PlaybackSession;
import app.capability.SessionFlags;
import app.cache.net.MediaSpan;
import app.cast.CastReceiver;
import app.player.ui.PlayerView;
import app.task.OverlayMessage;
import cast.extension.TaskHandles;
import cast.extension.TaskScheduler;

/**
 * A posted task by kind: target is the object it acts on, first and second its arguments.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public TaskRunnable(int kind, Object target, Object first, Object second) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // A fully received cursor asset is decoded off the main thread; caching and the
                // READY/REJECTED ack follow on the main thread (a null image is rejected).
                DecodedImage image = ((EncodedImage) first).decode();
                ((PointerOverlayView) target).mainHandler.post(new app.task2.DispatchTask(this, image, 4));
                return;
            }
            case 2: {
                // A runtime-owner command of the session-control channel (live audio control or
                // runtime_owner_session_create), on the session scheduler; a reply goes back on
                // the same channel.
                app.playback.PlaybackAdapter adapter = (app.playback.PlaybackAdapter) target;
                String reply = ((app.cache.net.RuntimeSessionBridge) first).handleOwnerCommand(
                        (app.cache.net.SessionController) adapter.tertiary, (String) second);
                if (reply != null && reply.length() > 0) {
                    try {
                        ((app.cast.SessionControlChannel) adapter.secondary).sendFrame(reply);
                    } catch (java.io.IOException e) {
                        ((app.cache.net.SessionController) adapter.tertiary).onTransportFailure(
                                (app.cast.SessionControlChannel) adapter.secondary, "command_reply_failed");
                    }
                }
                return;
            }
            case 3:
                // A rendered video frame reaches the player view on the main thread.
                ((PlayerView) target).onVideoFrameRendered((PlaybackSession) first, (MediaSpan) second);
                return;
            case 5:
                // A user-visible message moved to the main thread; showMessage checks the guard
                // again, since it may have expired while queued.
                ((CastReceiver) target).showMessage((OverlayMessage) first, (SessionFlags) second);
                return;
            case 7:
                // Watchdog of a DLNA HTTP request that is still running after its grace period.
                ((Runnable) second).run();
                return;
            case 8:
                // Forced release of a stuck DLNA HTTP request, then its slot is freed.
                ((Runnable) second).run();
                ((TaskScheduler) target).cancelTask((TaskHandles) first);
                return;
            default:
                throw new IllegalStateException("TaskRunnable kind " + kind + " has no task");
        }
    }
}
