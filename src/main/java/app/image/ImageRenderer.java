/*
 * Shows decoded images in an Android ImageView, either one image through the main view or a group
 * of slot views placed over the container. It keeps a CanvasState view model of windows and their
 * zoom in step with the matrices it actually applies. Loads enter on the main thread through
 * runOnMain. Single renders are queued on renderExecutor by scheduleRender and come back to
 * onRenderDecoded; group slots come back to onSlotDecoded. The generation counter and cancelToken
 * together mark results as stale, and isCurrentGeneration checks both. Playback progress goes to
 * the owning PlaybackSession under its lock, and listeners are notified after the lock is
 * released.
 */
package app.image;

import app.playback.ImageDiskCache;
import app.playback.Resolution;

import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvilia.receiver.player.exolegacy.DeferredPlayerTask;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.exolegacy.PlayerCommandTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.cache.net.MatchCondition;
import app.cache.net.MediaSpan;
import app.cache.net.ReceiverTask;
import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.LoaderParams;
import app.capability.ViewportConfig;
import app.capability.ViewportState;
import app.capability.WindowState;
import app.capability.ZoomState;
import app.cast.SessionEndpoint;
import app.cast.TaskRunner;
import app.legal.ManifestIndex;
import app.task2.PositionTracker;
import delegate.Delegate;
import app.system.DeferredRunnable;
import app.task.PlayerTaskRunnable;
import cast.extension.CastHandler;
import cast.extension.CastHelpers;
import cast.extension.RequestTask;

public final class ImageRenderer {
    public final FrameLayout container;
    public final ImageView imageView;
    /**
     * Transform of the main imageView. Its snapshot drives the matrix set by applyViewport and the
     * viewport reported by computeRenderTransform when no fullscreen slot exists.
     */
    public final ImageScaler transform = new ImageScaler();
    public final ImageLogger logger;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs single-image renders. scheduleRender and cancelRender update its counters while holding
     * its lock.
     */
    public final TaskExecutor renderExecutor = new TaskExecutor(1);
    /**
     * Backlog that reset drains, counting each dropped task as discarded.
     */
    public final TaskExecutor prefetchExecutor = new TaskExecutor(0);
    public final BitmapLoader bitmapLoader;
    public final ImageQueueManager memoryCache;
    public final ImageDiskCache diskCache;
    /**
     * Generation whose first frame has already been reported. onFirstFrameRendered compares
     * against it and then sets it, so each generation reports at most once. Starting at -1 lets
     * generation 0 report.
     */
    public int lastSlot = -1;
    /**
     * BitmapLoaders of the current group's slots. onSlotDecoded delivers only to a loader still
     * listed here, and reset resets and clears them all.
     */
    public final ArrayList slotViews = new ArrayList();
    /**
     * ImageSlots of the current group layout. When this is non-empty the renderer is in group
     * mode, which changes hasContent, updateState, refreshIfNeeded and markReady.
     */
    public final ArrayList pendingSlots = new ArrayList();
    public FrameLayout overlay;
    /** The owning session's renderer observers, handed over by PlaybackSession.setImageRenderer. */
    public common.ListenerList observers;
    public MediaSource2 currentItem;
    /**
     * Each update in this class assigns a new CanvasState, built either by replaceItem or by the
     * constructor.
     */
    public volatile CanvasState viewModel = CanvasState.EMPTY;
    /**
     * Last non-empty effectiveWindowCountReason. updateState copies it into later multi-window
     * states that arrive without one.
     */
    public volatile String title = "";
    public volatile boolean released;
    /**
     * Incremented by stopImage. Renders and callbacks that captured an older value fail
     * isCurrentGeneration and are dropped.
     */
    public volatile int generation;
    /**
     * A null token counts as not cancelled in isNotCancelled. stopImage also treats a null
     * argument as matching any token.
     */
    public volatile MatchCondition cancelToken;
    public ArrayList pendingRequests = new ArrayList();
    /**
     * -1 means no page. applyPrefetch queues the next prefetch only for a page of 0 or more.
     */
    public volatile int page = -1;
    /**
     * Set when a show is requested before a bitmap is ready. applyPrefetch and onRenderDecoded
     * consume it once the bitmap arrives.
     */
    public volatile boolean showPending;
    public volatile boolean usingPrefetch;
    /**
     * True while a render for the current item is scheduled. applyPrefetch returns early while it
     * is set, so it cannot start a second render.
     */
    public volatile boolean prefetchPending;
    /**
     * Decoded bitmap waiting to be delivered to bitmapLoader. clearPrefetch recycles it if it is
     * unused.
     */
    public BitmapHolder pendingBitmap;
    public String traceId;
    public long traceStartNanos;
    public long startNanos;
    /**
     * Time of the last viewport-fact log. applyViewport uses it to emit at most one such log per
     * 500 ms.
     */
    public long lastViewportLogNanos;
    /**
     * Render currently queued or running. cancelRender takes it and cancels it, and
     * onRenderDecoded clears it.
     */
    public volatile RenderFuture renderTask;
    public volatile CastHandler decoder;
    public volatile int flags;
    public PlaybackSession session;
    /**
     * Media generation of the current load. setState and onFirstFrameRendered compare it with
     * session.mediaGeneration; in setState a value of 0 or less skips that comparison.
     */
    public volatile long requestId;
    public String sourceKey;
    public boolean active;
    /**
     * True while frameCallback is registered with the Choreographer. cancelFrame only unregisters
     * it when this is set.
     */
    public boolean frameCallbackPosted;
    public PendingFrame pendingFrame;
    /**
     * Frame handed over from other threads. scheduleFrame takes it on the main thread with
     * getAndSet.
     */
    public final AtomicReference queuedFrame = new AtomicReference();
    /**
     * Guards against posting more than one follow-up scheduleFrame task at a time.
     */
    public final AtomicBoolean framePostScheduled = new AtomicBoolean();
    public final FrameDispatcher frameCallback = new FrameDispatcher(0, this);

    /**
     * A null container is accepted; loadItems then always takes the single-image path. A null
     * imageView throws IllegalArgumentException.
     */
    public ImageRenderer(FrameLayout container, ImageView imageView, ImageLogger logger) {
        if (imageView == null) {
            throw new IllegalArgumentException("imageView is required.");
        }
        this.container = container;
        this.imageView = imageView;
        this.logger = logger;
        // MATRIX is required, because the image's geometry is set only through setImageMatrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        bitmapLoader = new BitmapLoader(imageView, logger);
        File cacheDir = imageView.getContext().getCacheDir();
        // When the context has no cache directory, both bitmapLoader and memoryCache run with a
        // null disk cache.
        diskCache = cacheDir == null ? null : new ImageDiskCache(new File(cacheDir, "cast-sdk-image-cache"));
        bitmapLoader.diskCache = diskCache;
        memoryCache = new ImageQueueManager(imageView, diskCache, logger);
        bitmapLoader.recycleListener = new SurfaceRecovery(this);
        bitmapLoader.retainedListener = new SurfaceRecovery(this);
    }

    /**
     * Picks the first non-empty of userAgent, then referer, and otherwise falls back to a page
     * label. A null item with page -1 gives "item-0", because the page is clamped at 0.
     */
    public static String itemLabel(int page, MediaSource2 item) {
        if (item != null && item.userAgent.length() > 0) {
            return item.userAgent;
        }
        if (item != null && item.referer.length() > 0) {
            return item.referer;
        }
        return "item-" + Math.max(0, page);
    }

    /**
     * Only fit modes 1 to 4 count as valid. resolveFitMode falls back through its sources until
     * one passes this check.
     */
    public static boolean isValidFit(int mode) {
        return mode == 1 || mode == 2 || mode == 3 || mode == 4;
    }

    /**
     * Returns a state in which the window whose id matches item.windowId is replaced by item. If
     * that window already serialises to the same JSON, the original instance is returned
     * unchanged. If no window matches, a copy with the same windows is still built. item must not
     * be null. With bump set, the revision rises by one and stays at Long.MAX_VALUE instead of
     * overflowing.
     */
    public static CanvasState replaceItem(CanvasState state, WindowState item, boolean bump) {
        if (state == null) {
            return CanvasState.EMPTY;
        }
        String id = item.windowId;
        WindowState current = state.findWindow(id);
        if (current != null && current.toJson().equals(item.toJson())) {
            return state;
        }
        ArrayList windows = new ArrayList();
        Iterator iterator = state.windows.iterator();
        while (iterator.hasNext()) {
            WindowState window = (WindowState) iterator.next();
            windows.add(id.equals(window.windowId) ? item : window);
        }
        long revision = state.revision;
        if (bump && revision < Long.MAX_VALUE) {
            ++revision;
        }
        return new CanvasState(
                state.canvasId, state.layout, state.windowCount, state.focusedWindowId,
                state.fullscreenWindowId, state.currentPageStart, state.itemCount,
                state.pageCount, state.effectiveWindowCountReason, revision, windows);
    }

    /**
     * Converts a viewport config into a ZoomState measured relative to the chosen fit. For
     * example, a 2000x1000 image in a 1000x1000 viewport gives fitWidth 0.5 and fitHeight 1.0. In
     * mode 1 (contain, 0.5) a scale of 1.0 yields zoomFactor 2.0; in mode 3 it yields 1.0. If any
     * dimension is 0 or less, previous is returned, or DEFAULT when previous is null. minScale and
     * maxScale are always carried over from previous.
     */
    public static ZoomState computeViewport(ViewportConfig config, ZoomState previous) {
        if (config.imageWidth <= 0
                || config.imageHeight <= 0
                || config.viewportWidth <= 0
                || config.viewportHeight <= 0) {
            return previous == null ? ZoomState.DEFAULT : previous;
        }
        int fitMode = resolveFitMode(config, previous);
        float fitFactor;
        float fitWidth = (float) config.viewportWidth / config.imageWidth;
        float fitHeight = (float) config.viewportHeight / config.imageHeight;
        float contain = Math.min(fitWidth, fitHeight);
        switch (fitMode) {
            case 2:
                fitFactor = fitWidth;
                break;
            case 3:
                fitFactor = fitHeight;
                break;
            case 4:
                fitFactor = 1f;
                break;
            default:
                fitFactor = contain;
                break;
        }
        float zoomFactor = fitFactor > 0f ? config.scale / fitFactor : 1f;
        ViewportState viewport = ViewportState.fromConfig(fitMode, config);
        if (previous == null) {
            previous = ZoomState.DEFAULT;
        }
        return new ZoomState(fitMode, zoomFactor, viewport.centerX, viewport.centerY,
                previous.minScale, previous.maxScale);
    }

    /**
     * The field is cleared before cancelling, so later calls do not find the same task again.
     * cancel(true) interrupts a running render. Removing the task from the queue under the
     * executor lock counts it as discarded only if it had not started. dispatchPending is called
     * even when no task was set.
     */
    public static void cancelRender(ImageRenderer renderer) {
        FutureTask task = renderer.renderTask;
        renderer.renderTask = null;
        if (task != null) {
            TaskExecutor executor = renderer.renderExecutor;
            task.cancel(true);
            synchronized (executor.lock) {
                if (executor.executor.remove(task)) {
                    executor.discardedCount += 1L;
                }
            }
        }
        renderer.bitmapLoader.dispatchPending();
    }

    /**
     * The renderer argument is not used; page 3 gives "img-3".
     */
    public static String keyFor(ImageRenderer renderer, int page) {
        return "img-" + page;
    }

    /**
     * Applies requestedState to the fullscreen slot when one exists, and to the main view
     * otherwise.
     */
    public static void applyMatrix(ImageRenderer renderer, ZoomState requestedState) {
        ImageSlot slot = renderer.findCurrentSlot();
        if (slot == null) {
            ImageScaler transform = renderer.transform;
            transform.applyTransform(requestedState);
            Matrix matrix = ImageTransform.fromState(transform.toSnapshot()).toMatrix();
            renderer.imageView.setImageMatrix(matrix);
        } else {
            slot.gesture.applyTransform(requestedState);
            Matrix matrix = ImageTransform.fromState(slot.gesture.toSnapshot()).toMatrix();
            slot.imageView.setImageMatrix(matrix);
        }
    }

    /**
     * Does nothing if there is no item, the renderer is released, a prefetch is already in use, or
     * a render is already pending.
     */
    public static void applyPrefetch(ImageRenderer renderer) {
        if (renderer.currentItem == null || renderer.released || renderer.usingPrefetch
                || renderer.prefetchPending) return;
        ImageQueueManager cache = renderer.memoryCache;
        MediaSource2 item = renderer.currentItem;
        BitmapHolder entry;
        synchronized (cache) {
            // Taking the entry out of the cache means one decoded bitmap serves one show.
            // cachedCount is updated under the same lock.
            entry = cache.decodedCache.remove(cache.keyOf(item));
            cache.cachedCount = cache.decodedCache.size();
        }
        if (entry != null) {
            Resolution viewport = renderer.viewportSize();
            // The transform must know the bitmap and viewport sizes before any viewport is applied
            // to it.
            renderer.transform.setImageDimensions(entry.getWidth(), entry.getHeight(), viewport.width, viewport.height);
            renderer.applyCurrentViewport(false);
            ViewportConfig target = renderer.transform.toSnapshot();
            renderer.prefetchPending = false;
            renderer.usingPrefetch = true;
            renderer.markReady(entry);
            // clearPrefetch recycles any older pendingBitmap and resets the trace, so it must run
            // before the new entry is stored.
            renderer.clearPrefetch();
            renderer.pendingBitmap = entry;
            renderer.traceId = renderer.sourceKey;
            renderer.traceStartNanos = renderer.startNanos;
            renderer.logTiming(renderer.startNanos, renderer.traceId, "prefetch-hit",
                    "bitmap=" + entry.getWidth() + "x" + entry.getHeight()
                            + " targetFitMode=" + CastHelpers.scaleModeName(target.orientation)
                            + " targetScale=" + target.scale
                            + " targetOffset=" + target.offsetX + "," + target.offsetY);
            if (renderer.showPending) {
                // A requested show is performed now. The view is made visible and state 5 is set
                // only if the bitmap was actually delivered.
                boolean applied = renderer.applyPendingBitmap();
                renderer.showPending = false;
                if (applied) {
                    renderer.imageView.setVisibility(View.VISIBLE);
                    renderer.setState(5);
                }
            } else {
                renderer.setState(3);
            }
            // After a hit, the next prefetch is queued for the current page using the current
            // generation and source key.
            if (!renderer.pendingRequests.isEmpty() && renderer.page >= 0) {
                renderer.memoryCache.createQueue(renderer.page, viewport, renderer.generation, renderer.sourceKey);
            }
        } else {
            // On a miss the flag is set before scheduling, which blocks re-entry until
            // onRenderDecoded clears it.
            renderer.prefetchPending = true;
            Resolution viewport = renderer.viewportSize();
            renderer.scheduleRender(renderer.generation, renderer.sourceKey, renderer.currentItem, viewport,
                    renderer.startNanos);
        }
    }

    /**
     * A null state is treated as EMPTY. A non-empty effectiveWindowCountReason is remembered in
     * title. A state with more than one window and no reason gets the remembered title filled in.
     * The result is then applied to every slot in group mode, or committed to the main view with a
     * revision bump.
     */
    public static void updateState(ImageRenderer renderer, CanvasState state) {
        CanvasState newState = state == null ? CanvasState.EMPTY : state;
        if (newState.effectiveWindowCountReason.length() > 0) {
            renderer.title = newState.effectiveWindowCountReason;
        } else if (renderer.title.length() > 0 && newState.windowCount > 1) {
            newState = new CanvasState(
                    newState.canvasId, newState.layout,
                    newState.windowCount, newState.focusedWindowId, newState.fullscreenWindowId,
                    newState.currentPageStart, newState.itemCount, newState.pageCount,
                    renderer.title, newState.revision, newState.windows);
        }
        renderer.viewModel = newState;
        if (!renderer.pendingSlots.isEmpty()) {
            renderer.applyAllSlots();
        } else {
            renderer.applyCurrentViewport(true);
        }
    }

    public static void refreshIfNeeded(ImageRenderer renderer) {
        // Acts only when a frame callback is active, posted or pending. That frame is dropped
        // before the current view model is reapplied.
        if (!renderer.active && !renderer.frameCallbackPosted && renderer.pendingFrame == null) return;
        renderer.cancelFrame();
        if (!renderer.pendingSlots.isEmpty()) {
            renderer.applyAllSlots();
        } else {
            renderer.applyCurrentViewport(true);
        }
    }

    public static void onFirstFrameRendered(ImageRenderer renderer, int gen, long mediaGeneration,
            MediaSource2 item, String source) {
        // The generation, media generation and item must all still be current.
        if (!renderer.isCurrentGeneration(gen)) return;
        if (mediaGeneration != renderer.requestId || item == null || item != renderer.currentItem) return;
        if (renderer.lastSlot == gen) return;
        // lastSlot is set before the session checks, so later calls for the same generation return
        // early whatever those checks decide.
        renderer.lastSlot = gen;
        PlaybackSession session = renderer.session;
        if (session != null) {
            MediaSpan span;
            synchronized (session) {
                // A first frame is not reported when the session has moved to other media, is no
                // longer showing an image, is in a stop grace period, or is in stage 8, 10 or 11.
                if (mediaGeneration <= 0 || mediaGeneration != session.mediaGeneration
                        || item != session.currentMedia || !PlaybackSession.isImageMedia(session.currentMedia)
                        || session.stopGracePending || session.playbackStage == 10
                        || session.playbackStage == 8
                        || session.playbackStage == 11) {
                    return;
                }
                // firstFrameRendered is set once per media, so only the first renderer to get here
                // builds a span.
                if (session.firstFrameRendered) {
                    span = null;
                } else {
                    session.firstFrameRendered = true;
                    session.lastFrameSource = source;
                    session.logStatus("image-first-frame-rendered source=" + session.lastFrameSource);
                    span = new MediaSpan(
                            session.mediaGeneration, session.currentMedia, true, session.lastFrameSource);
                }
            }
            // Listeners and the published state are notified outside the session lock.
            if (span != null) {
                session.listeners.dispatchFrame(span);
                session.publishState();
            }
        }
    }

    /**
     * Uses the config's orientation if it is valid, then the previous zoom's baseFitMode, then
     * quarterTurns, and finally 1. For example, orientation 0, a null zoom and quarterTurns 7 give
     * 1.
     */
    public static int resolveFitMode(ViewportConfig config, ZoomState zoom) {
        int fitMode = config.orientation;
        if (isValidFit(fitMode)) {
            return fitMode;
        }
        if (zoom != null) {
            int requested = zoom.baseFitMode;
            if (isValidFit(requested)) {
                return requested;
            }
        }
        int fallback = config.quarterTurns;
        return !isValidFit(fallback) ? 1 : fallback;
    }

    /**
     * Gives the view its own instance, so the slot's stored layoutParams stays available as a
     * template for applySlotWindow.
     */
    public static FrameLayout.LayoutParams copyLayoutParams(FrameLayout.LayoutParams params) {
        FrameLayout.LayoutParams copy = new FrameLayout.LayoutParams(params.width, params.height);
        copy.leftMargin = params.leftMargin;
        copy.topMargin = params.topMargin;
        copy.rightMargin = params.rightMargin;
        copy.bottomMargin = params.bottomMargin;
        copy.gravity = params.gravity;
        return copy;
    }

    /**
     * True while memoryCache holds decoded bitmaps or its executor has queued or running work, all
     * read under the cache lock.
     */
    public final boolean hasPendingPrefetch() {
        ImageQueueManager cache = memoryCache;
        boolean pending;
        synchronized (cache) {
            pending = !cache.decodedCache.isEmpty()
                    || cache.executor.executor.getQueue().size() > 0
                    || cache.executor.executor.getActiveCount() > 0;
        }
        return pending;
    }

    /**
     * True while an image of the current item is on screen: a group's slots are laid out, or the
     * main view is visible and holds a bitmap.
     */
    public final boolean hasContent() {
        if (released || currentItem == null) {
            return false;
        }
        return !pendingSlots.isEmpty()
                || imageView.getVisibility() == View.VISIBLE && imageView.getDrawable() != null;
    }

    public final boolean isCurrentGeneration(int gen) {
        // Both conditions are needed: the generation must match, and the cancel token must be
        // absent or ready.
        return gen == generation && isNotCancelled();
    }

    public final void logInfo(String event, String message) {
        logger.logInfo("image-".concat(event), message);
    }

    public final void logTiming(long start, String trace, String phase, String detail) {
        // A start of 0 or less reports an elapsed time of -1. Otherwise nanoseconds are converted
        // to whole milliseconds.
        long elapsedMs = start <= 0L ? -1L : (System.nanoTime() - start) / 1000000L;
        logInfo("timing", new StringBuilder("trace=").append(trace).append(" phase=").append(phase).append(" elapsedMs=").append(elapsedMs)
                .append(" ").append(detail).toString());
    }

    public final void logError(String event, String message, Throwable error) {
        logger.logError("image-".concat(event), message, error);
    }

    /**
     * Pushes a playback state to the session when the session is still showing this media. The
     * change is checked and recorded under the session lock. For states 5 and 6, the session's
     * current renderer's transform is computed afterwards, outside the lock. Listeners are then
     * notified and the viewport is published, and only while the endpoint still regards the
     * context as current.
     */
    public final void setState(int state) {
        if (!isNotCancelled()) return;
        PlaybackSession session = this.session;
        if (session == null) return;
        long mediaGeneration = requestId;
        ManifestIndex payload;
        ImageRenderer source;
        long viewportMediaGeneration = 0L;
        synchronized (session) {
            if (!session.playbackMode.isReady()) return;
            if (mediaGeneration > 0 && mediaGeneration != session.mediaGeneration) return;
            // During a stop grace period, state 8 is ignored.
            if (session.stopGracePending && state == 8) return;
            if (!PlaybackSession.isImageMedia(session.currentMedia)) return;
            // Once the stage is 10, only states 8 and 11 may replace it.
            if (session.playbackStage == 10 && state != 8 && state != 11) return;
            session.playbackStage = state;
            payload = session.createStateEvent(state);
            session.logStatus("image state ".concat(CastHelpers.playbackStateLabel(state)));
            if (session.imageRenderer != null && (state == 5 || state == 6)) {
                source = session.imageRenderer;
                viewportMediaGeneration = session.mediaGeneration;
            } else {
                source = null;
            }
        }
        ViewportConfig viewport = null;
        if (source != null) {
            viewport = source.computeRenderTransform();
        }
        session.notifyStateChanged(payload);
        session.publishState();
        if (viewport != null) {
            Delegate holder = session.mediaSessionHolder;
            // The context is keyed to the media generation captured under the lock, so the
            // endpoint can reject it if the media has moved on.
            LoaderParams ctx = new LoaderParams(source, null, viewportMediaGeneration, 0, 0, true, null);
            SessionEndpoint publisher = (SessionEndpoint) holder.host;
            if (publisher.isCurrent(ctx)) {
                publisher.updateViewport(ctx, viewport);
            }
        }
    }

    /**
     * A single item, or a missing container, takes the single-image path. There a load task and
     * then a CommandTask of kind 4 are queued, each wrapped so it checks cancelToken and
     * requestId. Several items are handed to GroupRenderTask. Because runOnMain runs work inline
     * on the main thread, the order of the two single-image tasks holds only when they are posted.
     */
    public final void loadItems(ArrayList items, int offset, int count, String sourceKey, long requestId,
            MatchCondition cancelToken) {
        if (items == null || items.isEmpty()) return;
        if (items.size() == 1 || container == null) {
            MediaSource2 source = (MediaSource2) items.get(0);
            Runnable loadTask = new ReceiverTask(this, requestId, source, 7);
            runOnMain(new DeferredRunnable(this, cancelToken, requestId, loadTask, 1));
            Runnable stateTask = new CommandTask(this, 4);
            runOnMain(new PlayerTaskRunnable(29, this, cancelToken, stateTask));
            return;
        }
        GroupRenderTask task = new GroupRenderTask(this, requestId, items, count, sourceKey, offset);
        runOnMain(new DeferredRunnable(this, cancelToken, requestId, task, 1));
    }

    public final void clearPrefetch() {
        // Recycles the pending bitmap only if it is unused, then clears the trace.
        if (pendingBitmap != null) {
            pendingBitmap.recycleIfUnused();
            pendingBitmap = null;
        }
        traceId = null;
        traceStartNanos = 0L;
    }

    /**
     * Queues a render for item. On success renderTask holds the new future. If the executor is
     * shut down or rejects the task, the future is cancelled and the error is reported on the main
     * thread for this generation.
     */
    public final void scheduleRender(int generation, String render, MediaSource2 item, Resolution viewport,
            long traceStart) {
        TaskExecutor executor = renderExecutor;
        RequestTask task = new RequestTask(this, render, traceStart, viewport, item, generation);
        RenderFuture future = new RenderFuture(executor, task);
        synchronized (executor.lock) {
            if (executor.executor.isShutdown()) {
                executor.rejectedCount += 1L;
                future.cancel(false);
                future = null;
            } else {
                // Purging removes cancelled futures first, so they do not take up queue space
                // before the capacity check.
                executor.executor.purge();
                // A full queue drops its oldest pending render to make room for the newest one.
                if (executor.executor.getQueue().remainingCapacity() == 0) {
                    Runnable oldest = executor.executor.getQueue().poll();
                    if (oldest != null) {
                        if (oldest instanceof Future) {
                            ((Future) oldest).cancel(false);
                        }
                        executor.discardedCount += 1L;
                    }
                }
                try {
                    executor.executor.execute(future);
                    executor.queuedCount = executor.executor.getQueue().size();
                } catch (RejectedExecutionException error) {
                    executor.rejectedCount += 1L;
                    future.cancel(false);
                    future = null;
                }
            }
        }
        // This overwrites any earlier renderTask without cancelling it; callers cancel first
        // through cancelRender.
        renderTask = future;
        if (renderTask == null) {
            RejectedExecutionException error = new RejectedExecutionException("Image render executor is shut down.");
            runOnMain(new PlayerCommandTask(this, generation, error));
        }
    }

    /**
     * Runs inline on the main thread and posts from any other thread, so callers on the main
     * thread see the work done before the call returns.
     */
    public final void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        mainHandler.post(task);
    }

    /**
     * Runs the stop inline on the main thread. From another thread it posts the stop and waits up
     * to 2000 ms. A timeout is logged, but the posted stop still runs later. An interrupt restores
     * the thread's interrupt flag.
     */
    public final void stopOnMain(MatchCondition cancelToken) {
        Runnable task = new TaskRunner(this, cancelToken, 4);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new TaskRunner(task, latch));
        try {
            if (!latch.await(2000L, TimeUnit.MILLISECONDS)) {
                logError("stop-timeout", "main thread did not complete image stop", null);
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            logError("stop-interrupted", "image stop interrupted", error);
        }
    }

    /**
     * Main thread (TaskRunner kind 6): a single-image render finished. A result for an older
     * generation or a released renderer is recycled; otherwise it is held like a prefetch hit and
     * shown at once when a show is pending.
     */
    public final void onRenderDecoded(int renderGeneration, BitmapHolder decoded) {
        if (decoded == null) return;
        if (released || !isCurrentGeneration(renderGeneration)) {
            decoded.recycleIfUnused();
            return;
        }
        // Clearing these lets applyPrefetch schedule again for a later item.
        renderTask = null;
        prefetchPending = false;
        // As for a prefetch hit, the transform is fitted to this bitmap before it is applied.
        Resolution viewport = viewportSize();
        transform.setImageDimensions(decoded.getWidth(), decoded.getHeight(), viewport.width, viewport.height);
        markReady(decoded);
        clearPrefetch();
        pendingBitmap = decoded;
        traceId = sourceKey;
        traceStartNanos = startNanos;
        if (showPending) {
            boolean applied = applyPendingBitmap();
            showPending = false;
            if (applied) {
                imageView.setVisibility(View.VISIBLE);
                setState(5);
            }
        } else {
            setState(3);
        }
    }

    /**
     * Main thread (TaskRunner kind 7): one slot of a group finished decoding. A stale result is
     * recycled; otherwise the slot's loader shows it and the slot's transform is applied.
     */
    public final void onSlotDecoded(ImageSlot slot, int renderGeneration, BitmapHolder decoded) {
        if (decoded == null) return;
        // The slotViews check discards bitmaps for a group that reset has already torn down.
        if (released || !isCurrentGeneration(renderGeneration) || !slotViews.contains(slot.loader)) {
            decoded.recycleIfUnused();
            return;
        }
        try {
            slot.gesture.setImageDimensions(decoded.getWidth(), decoded.getHeight(),
                    slot.gesture.viewWidth, slot.gesture.viewHeight);
            // An interrupt during delivery restores the thread's flag and recycles the bitmap if
            // it is still unused.
            slot.loader.deliverBitmap(decoded, decoded.info.retryPolicy);
            applySlotTransform(slot, false);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            decoded.recycleIfUnused();
        }
    }

    /**
     * Main thread (TaskRunner kind 4): stops the image load that cancelToken belongs to (any load
     * when it is null): pending renders and prefetches are dropped and the image is hidden. Unlike
     * CommandTask 3 the executors stay usable for the next image.
     */
    public final void stopImage(MatchCondition token) {
        // A non-null token that is not the current one leaves this load alone.
        if (token != null && cancelToken != token) return;
        cancelFrame();
        // Incrementing before cancelling makes any render result already in flight fail
        // isCurrentGeneration.
        generation++;
        cancelRender(this);
        pendingRequests.clear();
        page = -1;
        memoryCache.reset();
        // reset makes imageView visible again, so hiding it must come last.
        reset();
        currentItem = null;
        prefetchPending = false;
        usingPrefetch = false;
        showPending = false;
        clearPrefetch();
        bitmapLoader.reset();
        sourceKey = null;
        imageView.setVisibility(View.GONE);
    }

    /**
     * Marks the focused window "ready", sized to the entry, in single-image mode only. It does
     * nothing without a canvas id or a focused window. The id falls back to itemLabel, and the
     * title and size come from currentItem when one is set. The revision is not bumped.
     */
    public final void markReady(BitmapHolder entry) {
        if (viewModel == null || viewModel.canvasId.length() == 0) return;
        if (!pendingSlots.isEmpty()) return;
        WindowState current = viewModel.getFocusedWindow();
        if (current == null) return;
        String windowId = current.imageId.length() == 0 ? itemLabel(page, currentItem) : current.imageId;
        String title = currentItem == null ? current.title : currentItem.title;
        WindowState ready = new WindowState(
                current.windowId, current.slotIndex, windowId, title,
                entry.targetWidth, entry.targetHeight, currentItem == null ? current.imageSize : currentItem.endMs,
                current.zoom,
                ViewportState.DEFAULT, current.focused, current.fullscreen, "ready", "");
        viewModel = replaceItem(viewModel, ready, false);
    }

    /**
     * Slots whose index matches no window in the view model are left untouched.
     */
    public final void applyAllSlots() {
        if (pendingSlots.isEmpty()) return;
        Iterator iterator = pendingSlots.iterator();
        while (iterator.hasNext()) {
            ImageSlot slot = (ImageSlot) iterator.next();
            WindowState item = findItem(slot.index);
            if (item != null) applySlotWindow(slot, item);
        }
    }

    /**
     * Returns false when no focused window exists. Otherwise the window's zoom is clamped and
     * applied to the transform, and with bump set it is committed through applyViewport.
     */
    public final boolean applyCurrentViewport(boolean bump) {
        WindowState current = viewModel == null ? null : viewModel.getFocusedWindow();
        if (current == null) return false;
        ZoomState clamped = clampScale(current.zoom);
        transform.applyTransform(clamped);
        if (bump) applyViewport(false);
        return true;
    }

    /**
     * With nothing pending, it returns true unless the renderer is released, so a requested show
     * can proceed with the bitmap already shown.
     */
    public final boolean applyPendingBitmap() {
        if (pendingBitmap == null) return !released;
        try {
            String trace = traceId;
            long traceStart = traceStartNanos;
            logTiming(traceStart, trace, "apply-start",
                    "bitmap=" + pendingBitmap.getWidth() + "x" + pendingBitmap.getHeight());
            bitmapLoader.deliverBitmap(pendingBitmap, Coordinator.current());
            // Cleared before the viewport is applied, so an exception after delivery cannot
            // deliver the same bitmap twice.
            pendingBitmap = null;
            if (!applyCurrentViewport(true)) {
                // Without a focused window only the matrix is set, because applyViewport skips the
                // view model then.
                applyViewport(true);
            }
            logTiming(traceStart, trace, "apply-end", "visible=" + imageView.getVisibility());
            // The generation, request id and item are captured now, so the post-animation task can
            // tell whether the frame it reports is still current.
            final int g = generation;
            final long r = requestId;
            final MediaSource2 item = currentItem;
            imageView.postOnAnimation(new DeferredPlayerTask(this, trace, traceStart, g, r, item));
            return true;
        } catch (Throwable error) {
            int g = generation;
            runOnMain(new PlayerCommandTask(this, g, error));
            return false;
        }
    }

    /**
     * Sets the slot's matrix from its gesture snapshot and records the applied viewport on the
     * slot's window. With bump set, the window's zoom is first recomputed from the snapshot and
     * the revision is raised. Returns the snapshot.
     */
    public final ViewportConfig applySlotTransform(ImageSlot slot, boolean bump) {
        ViewportConfig snapshot = slot.gesture.toSnapshot();
        ImageTransform transform = ImageTransform.fromState(snapshot);
        slot.imageView.setImageMatrix(transform.toMatrix());
        WindowState item = findItem(slot.index);
        if (item != null) {
            if (bump) {
                item = item.withZoom(computeViewport(snapshot, item.zoom));
            }
            ViewportState appliedViewport = ViewportState.fromConfig(resolveFitMode(snapshot, item.zoom), snapshot);
            WindowState updated = item.withAppliedViewport(appliedViewport);
            viewModel = bump ? replaceItem(viewModel, updated, true) : replaceItem(viewModel, updated, false);
        }
        return snapshot;
    }

    public final void applyViewport(boolean bump) {
        ViewportConfig snapshot = transform.toSnapshot();
        ImageTransform transform = ImageTransform.fromState(snapshot);
        imageView.setImageMatrix(transform.toMatrix());
        WindowState current = viewModel == null ? null : viewModel.getFocusedWindow();
        if (current != null) {
            // With bump set, the committed zoom is derived from what the transform actually
            // applied, which can differ from the requested zoom after clamping.
            WindowState zoom = bump ? current.withZoom(computeViewport(snapshot, current.zoom)) : current;
            ViewportState appliedViewport = ViewportState.fromConfig(resolveFitMode(snapshot, zoom.zoom), snapshot);
            WindowState committed = zoom.withAppliedViewport(appliedViewport);
            viewModel = bump ? replaceItem(viewModel, committed, true) : replaceItem(viewModel, committed, false);
            String reason = bump ? "local-commit" : "canvas-apply";
            ZoomState requested = current.zoom;
            ZoomState applied = zoom.zoom;
            // Logging is skipped for the default sink and limited to one entry per 500 ms.
            if (logger != ImageLogger.DEFAULT_SINK && requested != null && applied != null) {
                long now = System.nanoTime();
                if (lastViewportLogNanos == 0L || now - lastViewportLogNanos >= 500000000L) {
                    lastViewportLogNanos = now;
                    logInfo("viewport-fact", "generation=" + generation
                            + " page=" + page
                            + " source=" + reason
                            + " fit=" + CastHelpers.scaleModeName(requested.baseFitMode)
                            + " requestedZoom=" + requested.zoomFactor
                            + " committedZoom=" + applied.zoomFactor
                            + " appliedScale=" + snapshot.scale
                            + " pan=" + snapshot.isFillMode()
                            + " image=" + snapshot.imageWidth + "x" + snapshot.imageHeight
                            + " viewport=" + snapshot.viewportWidth + "x" + snapshot.viewportHeight);
                }
            }
        }
    }

    public final void applySlotWindow(ImageSlot slot, WindowState item) {
        slot.key = item.windowId;
        slot.container.setTag(item.windowId);
        // When any window is fullscreen, every other slot is hidden and keeps its previous size.
        int focus = viewModel.fullscreenWindowId.length() > 0 ? 1 : 0;
        int layoutState = (!item.fullscreen && focus == 1) ? View.GONE : View.VISIBLE;
        slot.container.setVisibility(layoutState);
        if (item.fullscreen) {
            slot.container.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ImageScaler gesture = slot.gesture;
            // A fullscreen slot is sized to the overlay, then the container, then the display,
            // using the first of these with a positive size.
            int width = overlay != null && overlay.getWidth() > 0
                    ? overlay.getWidth()
                    : container != null && container.getWidth() > 0
                    ? container.getWidth()
                    : imageView.getResources().getDisplayMetrics().widthPixels;
            int height = overlay != null && overlay.getHeight() > 0
                    ? overlay.getHeight()
                    : container != null && container.getHeight() > 0
                    ? container.getHeight()
                    : imageView.getResources().getDisplayMetrics().heightPixels;
            gesture.viewWidth = Math.max(0, width);
            gesture.viewHeight = Math.max(0, height);
            gesture.updateScale(false);
            gesture.clampOffsets();
            slot.container.bringToFront();
        } else if (focus == 0) {
            slot.container.setLayoutParams(copyLayoutParams(slot.layoutParams));
            ImageScaler gesture = slot.gesture;
            // Without a fullscreen window, each slot returns to its template size.
            gesture.viewWidth = Math.max(0, slot.layoutParams.width);
            gesture.viewHeight = Math.max(0, slot.layoutParams.height);
            gesture.updateScale(false);
            gesture.clampOffsets();
        }
        int stroke = LegacyMediaUtils.scaleByFactor(imageView.getResources().getDisplayMetrics().density, 1);
        // The wider focus border is drawn only when no window is fullscreen.
        slot.container.setBackground(createBackground(stroke, item.focused && focus == 0));
        // The clamped zoom is applied without bumping the revision, so the window's requested zoom
        // is kept.
        slot.gesture.applyTransform(clampScale(item.zoom));
        ViewportConfig snapshot = applySlotTransform(slot, false);
        ZoomState requested = item.zoom;
        String requestedScale = requested == null ? "-" : Float.toString(requested.zoomFactor);
        String requestedCenter = requested == null ? "-,-" : requested.centerX + "," + requested.centerY;
        logInfo("window-viewport-applied",
                "windowId=" + item.windowId
                        + " slot=" + item.slotIndex
                        + " requestedFitMode=" + (requested != null ? CastHelpers.scaleModeName(requested.baseFitMode) : "-")
                        + " requestedScale=" + requestedScale
                        + " requestedCenter=" + requestedCenter
                        + " appliedFitMode=" + CastHelpers.scaleModeName(snapshot.orientation)
                        + " appliedScale=" + snapshot.scale
                        + " appliedOffset=" + snapshot.offsetX + "," + snapshot.offsetY
                        + " viewport=" + snapshot.viewportWidth + "x" + snapshot.viewportHeight
                        + " image=" + snapshot.imageWidth + "x" + snapshot.imageHeight);
    }

    /**
     * Drops queued prefetch tasks but not ones already running. It resets every slot loader,
     * removes the overlay from the container, and leaves imageView visible.
     */
    public final void reset() {
        TaskExecutor executor = prefetchExecutor;
        synchronized (executor.lock) {
            int size = executor.executor.getQueue().size();
            executor.executor.getQueue().clear();
            executor.discardedCount += (long) size;
            executor.queuedCount = 0;
        }
        Iterator iterator = slotViews.iterator();
        while (iterator.hasNext()) {
            BitmapLoader loader = (BitmapLoader) iterator.next();
            loader.reset();
        }
        slotViews.clear();
        pendingSlots.clear();
        FrameLayout layout = overlay;
        if (layout != null) {
            container.removeView(layout);
            overlay = null;
        }
        imageView.setVisibility(View.VISIBLE);
    }

    public final GradientDrawable createBackground(int stroke, boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(-16777216);
        // A focused slot gets a density-scaled stroke of 3; other slots use the passed stroke.
        int strokeWidth = focused
                ? LegacyMediaUtils.scaleByFactor(imageView.getResources().getDisplayMetrics().density, 3)
                : stroke;
        background.setStroke(strokeWidth, focused ? -11688961 : -14012618);
        return background;
    }

    /**
     * Unregisters the Choreographer callback only if it was posted, and drops both the pending and
     * the queued frame.
     */
    public final void cancelFrame() {
        if (frameCallbackPosted) {
            frameCallbackPosted = false;
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        active = false;
        pendingFrame = null;
        queuedFrame.set(null);
    }

    /**
     * Before layout the view reports a size of 0, so the display size is used instead.
     */
    public final Resolution viewportSize() {
        View view = imageView;
        int width = view.getWidth();
        int height = view.getHeight();
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        int resolvedWidth = width <= 0 ? displayMetrics.widthPixels : width;
        int resolvedHeight = height <= 0 ? displayMetrics.heightPixels : height;
        float density = displayMetrics.density;
        return new Resolution(resolvedWidth, resolvedHeight);
    }

    /**
     * Resets the post flag before draining, so a frame queued after that point can schedule
     * another pass. A frame taken while inactive is dropped. The Choreographer callback is posted
     * only once. If another frame arrived meanwhile, compareAndSet lets exactly one follow-up task
     * be posted.
     */
    public final void scheduleFrame() {
        AtomicBoolean posted = framePostScheduled;
        posted.set(false);
        AtomicReference reference = queuedFrame;
        PendingFrame frame = (PendingFrame) reference.getAndSet(null);
        if (active && frame != null) {
            pendingFrame = frame;
            if (!frameCallbackPosted) {
                frameCallbackPosted = true;
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
        }
        if (reference.get() != null && posted.compareAndSet(false, true)) {
            mainHandler.post(new CommandTask(this, 1));
        }
    }

    /**
     * Lowers maxScale when available memory is low. Below 32 MiB the cap is 1.0, and below 64 MiB
     * it is 2.0. A maximum of 0 or less means no cap. For example, maxScale 4 with 48 MiB
     * available becomes 2. A new ZoomState is built and logged only when the cap actually lowers
     * the value.
     */
    public final ZoomState clampScale(ZoomState zoom) {
        if (zoom == null) {
            return null;
        }
        PositionTracker stats = PositionTracker.memorySnapshot();
        float maxScale = zoom.maxScale;
        long availableBytes = stats.maximum;
        float effectiveMaxScale;
        // Low available memory caps how far a window may zoom in.
        if (availableBytes > 0L && availableBytes < 33554432L) {
            effectiveMaxScale = Math.min(maxScale, 1.0F);
        } else if (availableBytes > 0L && availableBytes < 67108864L) {
            effectiveMaxScale = Math.min(maxScale, 2.0F);
        } else {
            effectiveMaxScale = maxScale;
        }
        if (effectiveMaxScale < maxScale) {
            logInfo("window-scale-degraded", "windowMaxScale=" + maxScale + " effectiveMaxScale=" + effectiveMaxScale
                    + " availableBytes=" + availableBytes);
            return new ZoomState(zoom.baseFitMode, zoom.zoomFactor, zoom.centerX, zoom.centerY, zoom.minScale,
                    effectiveMaxScale);
        }
        return zoom;
    }

    public final boolean isNotCancelled() {
        MatchCondition token = cancelToken;
        return token == null || token.isReady();
    }

    /**
     * Returns the first window whose slotIndex matches, or null.
     */
    public final WindowState findItem(int index) {
        if (viewModel == null) {
            return null;
        }
        Iterator iterator = viewModel.windows.iterator();
        while (iterator.hasNext()) {
            WindowState window = (WindowState) iterator.next();
            if (window.slotIndex == index) {
                return window;
            }
        }
        return null;
    }

    /**
     * Finds the slot whose key, set by applySlotWindow, equals the fullscreen window id. Returns
     * null when no window is fullscreen.
     */
    public final ImageSlot findCurrentSlot() {
        if (viewModel != null && viewModel.fullscreenWindowId.length() != 0) {
            Iterator iterator = pendingSlots.iterator();
            while (iterator.hasNext()) {
                ImageSlot slot = (ImageSlot) iterator.next();
                if (viewModel.fullscreenWindowId.equals(slot.key)) {
                    return slot;
                }
            }
        }
        return null;
    }

    public final CanvasState canvasState() {
        if (pendingSlots.isEmpty()) {
            return viewModel;
        }
        return viewModel;
    }

    /**
     * Gives the transform to publish. Without a fullscreen slot it uses the main transform, or a
     * placeholder while a non-prefetched load still has requests pending. The placeholder has
     * scale 1, zero offsets and a 0x0 image, and takes its fit from the focused window. Fit modes
     * other than 2 and 3 become 1 in its quarterTurns argument.
     */
    public final ViewportConfig computeRenderTransform() {
        ImageSlot slot = findCurrentSlot();
        if (slot == null) {
            ViewportConfig snapshot = transform.toSnapshot();
            if (!usingPrefetch && !pendingRequests.isEmpty()) {
                int fitMode = viewModel.getFocusedWindow() == null
                        ? snapshot.orientation
                        : viewModel.getFocusedWindow().zoom.baseFitMode;
                return new ViewportConfig(1, fitMode, 0, 0, snapshot.viewportWidth, snapshot.viewportHeight,
                        1.0F, 0.0F, 0.0F, false, false, fitMode != 2 && fitMode != 3 ? 1 : fitMode,
                        snapshot.flipped, snapshot.maxZoom);
            }
            return snapshot;
        }
        ViewportConfig base = transform.toSnapshot();
        ViewportConfig slotSnapshot = slot.gesture.toSnapshot();
        // A fullscreen slot reports its own geometry, but flipped comes from the main transform,
        // and maxZoom is passed on only when flipped is set, otherwise 0.
        boolean hasRotation = base.flipped;
        int rotation = base.maxZoom;
        int appliedRotation = hasRotation ? rotation : 0;
        return new ViewportConfig(slotSnapshot.fitMode, slotSnapshot.orientation, slotSnapshot.imageWidth,
                slotSnapshot.imageHeight, slotSnapshot.viewportWidth, slotSnapshot.viewportHeight, slotSnapshot.scale,
                slotSnapshot.offsetX, slotSnapshot.offsetY, slotSnapshot.canPanX, slotSnapshot.canPanY,
                slotSnapshot.quarterTurns, hasRotation, appliedRotation);
    }
}
