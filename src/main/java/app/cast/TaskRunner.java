package app.cast;

import app.access.CastSessionOwner;
import app.cache.net.ReceiverTask;
import app.image.TaskExecutor;
import app.image.TaskExecutor2;
import app.overlay.DanmakuOverlayView;
import app.overlay.DanmakuRenderer;
import app.overlay.MessageOverlay;
import app.update.OverlayCard;
import app.overlay.OverlayBackend;
import app.overlay.OverlayRootView;
import app.overlay.RenderView;
import app.overlay.TextureRenderView;
import app.overlay.ToastEntry;
import app.settings.DanmakuOptions;
import fenribex.FenriBexEngine;

import java.util.concurrent.CountDownLatch;

/**
 * Small posted tasks of the receiver, one per kind: owner is the object the task acts on and arg
 * its one argument. The two-argument form runs a task and then releases a latch.
 */
public final class TaskRunner implements Runnable {
    public final Object owner;
    public final Object arg;
    public final int kind;

    public TaskRunner(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    /** Runs task, then counts latch down even when the task throws. */
    public TaskRunner(Runnable task, CountDownLatch latch) {
        this(task, latch, -1);
    }

    @Override
    public void run() {
        switch (kind) {
            case -1:
                try {
                    ((Runnable) owner).run();
                } finally {
                    ((CountDownLatch) arg).countDown();
                }
                return;
            case 1:
            case 20:
            case 21: {
                // Executor wrappers: the queued count is refreshed once the task is done.
                TaskExecutor executor = (TaskExecutor) owner;
                try {
                    ((Runnable) arg).run();
                } finally {
                    synchronized (executor.lock) {
                        executor.queuedCount = executor.executor.getQueue().size();
                    }
                }
                return;
            }
            case 8: {
                TaskExecutor2 executor = (TaskExecutor2) owner;
                try {
                    ((Runnable) arg).run();
                } finally {
                    synchronized (executor.lock) {
                        executor.queuedCount = executor.executor.getQueue().size();
                    }
                }
                return;
            }
            case 9: {
                // Connect timeout of a FenriBex reconnect: the recovery window is over if the
                // channel it opened is still the engine's and has not come up.
                FenriBexEngine engine = (FenriBexEngine) ((ReceiverTask) owner).owner;
                synchronized (engine.lock) {
                    if (engine.outbound == arg && "CONNECTING".equals(engine.state)) {
                        engine.reportFailure("RECOVERY_EXHAUSTED", "connectTimeoutMs=10000", false);
                    }
                }
                return;
            }
            case 12: {
                // New media on the overlay: pause() drops the old media's danmaku, start() resumes.
                OverlayRootView root = (OverlayRootView) owner;
                if (!root.released) {
                    OverlayBackend backend = (OverlayBackend) root.playerView.backendView;
                    backend.pause();
                    backend.start();
                }
                return;
            }
            case 13: {
                // End of a toast's fade-out.
                ToastEntry entry = (ToastEntry) arg;
                ((MessageOverlay) owner).removeEntry(entry.item.messageId, entry);
                return;
            }
            case 14:
                // A message card added or replaced on the overlay.
                ((OverlayRootView) owner).messageOverlay.showCard((OverlayCard) arg);
                return;
            case 15:
                // The card with this message id leaves the overlay.
                MessageOverlay.dismiss(((OverlayRootView) owner).messageOverlay, (String) arg);
                return;
            case 16:
                // New danmaku options from the sender.
                ((OverlayRootView) owner).applyOptions((DanmakuOptions) arg);
                return;
            case 17: {
                // The texture backend failed: the overlay switches to the plain view backend.
                DanmakuOverlayView view = (DanmakuOverlayView) owner;
                if (!view.released) {
                    view.setBackend(new RenderView(view.getContext(), view.settingsHolder), "texture-failed:" + (String) arg);
                }
                return;
            }
            case 18: {
                TextureRenderView view = (TextureRenderView) owner;
                CastSessionOwner item = (CastSessionOwner) arg;
                if (!view.releaseGate.isAllowed()) {
                    return;
                }
                DanmakuOptions options = view.settingsProvider.getOptions();
                float width = view.renderer.measureWidth(DanmakuRenderer.displayText(item, options),
                        view.renderer.styleFor((String) item.tokenSource));
                if (view.renderState.tryEnqueue(item, width) == 1) {
                    view.renderer.rebuild();
                    view.scheduleFrame();
                    view.invalidate();
                }
                return;
            }
            case 19: {
                RenderView view = (RenderView) owner;
                CastSessionOwner item = (CastSessionOwner) arg;
                if (!view.releaseGate.isAllowed()) {
                    return;
                }
                DanmakuOptions options = view.settingsProvider.getOptions();
                float width = view.renderer.measureWidth(DanmakuRenderer.displayText(item, options),
                        view.renderer.styleFor((String) item.tokenSource));
                if (view.renderState.tryEnqueue(item, width) == 1) {
                    view.renderer.rebuild();
                    view.fullRedrawNeeded = true;
                    view.scheduleFrame();
                    view.invalidate();
                }
                return;
            }
            case 0:
                // The live feedback status snapshot, on the controller's event executor.
                ((LiveFeedbackController) owner).takeSnapshot((ReceiverEndpoint) arg);
                return;
            case 4:
                // The image stop that ImageRenderer.stopOnMain runs on the main thread.
                ((app.image.ImageRenderer) owner).stopImage((app.cache.net.MatchCondition) arg);
                return;
            case 6: {
                // A single-image decode (cast.extension.RequestTask) reaches the renderer on the
                // main thread with the generation it was started for.
                cast.extension.RequestTask request = (cast.extension.RequestTask) owner;
                ((app.image.ImageRenderer) request.owner).onRenderDecoded(request.seq, (app.image.BitmapHolder) arg);
                return;
            }
            case 7: {
                // One slot of an image group finished decoding (app.image.RenderTask).
                app.image.RenderTask render = (app.image.RenderTask) owner;
                render.host.onSlotDecoded(render.renderer, render.generation, (app.image.BitmapHolder) arg);
                return;
            }
            default:
                throw new IllegalStateException("TaskRunner kind " + kind + " has no task");
        }
    }
}
