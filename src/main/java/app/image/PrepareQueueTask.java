/*
 * Installs a new image queue on an ImageRenderer and prepares its state for the first item. It
 * invalidates in-flight rendering by bumping the renderer's generation, copies the items and
 * clamps the page. It takes the zoom state from the request's focused window or derives one from
 * the renderer's own transform. When the request cannot be used as is, it builds a one-window
 * CanvasState. It then gives the copy and the new generation to the shared ImageQueueManager
 * before logging timing and applying prefetch. items must be non-empty, since the current item is
 * read at the clamped page.
 */
package app.image;

import android.view.View;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.ViewportConfig;
import app.capability.WindowState;
import app.capability.ZoomState;
import cast.extension.CastHelpers;

import java.util.ArrayList;

public final class PrepareQueueTask implements Runnable {
    public final ImageRenderer owner;
    public final long startTime;
    public final ArrayList items;
    public final int index;
    public final CanvasState request;

    public PrepareQueueTask(
            ImageRenderer owner,
            long startTime,
            ArrayList items,
            int index,
            CanvasState request) {
        this.owner = owner;
        this.startTime = startTime;
        this.items = items;
        this.index = index;
        this.request = request;
    }

    @Override
    public void run() {
        // Cancelling and bumping generation before reset keeps work that belongs to the previous
        // queue from applying to the new one.
        owner.cancelFrame();
        owner.generation += 1;
        ImageRenderer.cancelRender(owner);
        owner.reset();
        owner.requestId = Math.max(0L, startTime);
        // Copied, so that later changes to the caller's list cannot alter the renderer's queue.
        owner.pendingRequests = new ArrayList<>(items);
        owner.flags = owner.pendingRequests.size();
        owner.page = Math.max(0, Math.min(items.size() - 1, index));
        owner.currentItem = (MediaSource2) owner.pendingRequests.get(owner.page);
        owner.title = "";
        ZoomState zoomState;
        if (request != null && request.getFocusedWindow() != null) {
            zoomState = request.getFocusedWindow().zoom;
        } else {
            ViewportConfig baseline = owner.transform.toSnapshot();
            // An orientation of 1 to 3 wins; otherwise quarterTurns 2 or 3 is used, and anything
            // else falls back to 1. Orientation 0 with quarterTurns 3 gives mode 3, and so a focus
            // of (0, 0.5).
            int fitMode = baseline.orientation == 1
                    || baseline.orientation == 2
                    || baseline.orientation == 3
                    ? baseline.orientation
                    : (baseline.quarterTurns == 2 || baseline.quarterTurns == 3
                        ? baseline.quarterTurns
                        : 1);
            ZoomState defaults = ZoomState.DEFAULT;
            // Mode 3 pins the horizontal focus to 0 and mode 2 the vertical one; all other modes
            // centre at 0.5.
            float focusX = fitMode == 3 ? 0.0f : 0.5f;
            float focusY = fitMode == 2 ? 0.0f : 0.5f;
            zoomState = new ZoomState(fitMode, 1.0f, focusX, focusY, 0.25f, 4.0f);
        }
        ArrayList appItems = owner.pendingRequests;
        int currentIndex = owner.page;
        CanvasState state = request;
        ArrayList viewItems;
        // Anything other than a named canvas with exactly one window and a focused window is
        // replaced by a single-window canvas for the clamped item, carrying the item's size and
        // end time.
        if (state == null
                || state == CanvasState.EMPTY
                || state.canvasId.length() <= 0
                || state.windowCount != 1
                || state.getFocusedWindow() == null) {
            int safeIndex = Math.max(0, Math.min(appItems.size() - 1, currentIndex));
            MediaSource2 item = (MediaSource2) appItems.get(safeIndex);
            WindowState window = new WindowState(
                    "image-queue:slot-0",
                    0,
                    ImageRenderer.itemLabel(safeIndex, item),
                    item.title,
                    item.width,
                    item.height,
                    item.endMs,
                    zoomState == null ? ZoomState.DEFAULT : zoomState,
                    true,
                    "ready");
            viewItems = new ArrayList<>();
            viewItems.add(window);
            state = new CanvasState(
                    "image-queue",
                    "grid",
                    1,
                    window.windowId,
                    "",
                    safeIndex,
                    appItems.size(),
                    appItems.size(),
                    viewItems);
        }
        owner.viewModel = state;
        // The log string is built only when the logger is not the default sink.
        if (owner.logger != ImageLogger.DEFAULT_SINK) {
            owner.logInfo(
                    "queue-viewport-request",
                    "generation="
                            + owner.generation
                            + " page="
                            + owner.page
                            + " source="
                            + (request == null ? "local-baseline" : "canvas")
                            + " fit="
                            + CastHelpers.scaleModeName(zoomState.baseFitMode)
                            + " zoom="
                            + zoomState.zoomFactor
                            + " center="
                            + zoomState.centerX
                            + ","
                            + zoomState.centerY);
        }
        owner.sourceKey = ImageRenderer.keyFor(owner, owner.generation);
        owner.startNanos = System.nanoTime();
        owner.clearPrefetch();
        owner.traceId = null;
        owner.traceStartNanos = 0L;
        owner.released = false;
        owner.usingPrefetch = false;
        owner.showPending = true;
        owner.prefetchPending = false;
        owner.imageView.setVisibility(View.VISIBLE);
        ImageQueueManager queue = owner.memoryCache;
        ArrayList sources = owner.pendingRequests;
        int generation = owner.generation;
        // Swapping queue and generation under the manager's lock means a concurrent createQueue
        // sees either the old pair or the new one. When the generation changed, queued tasks are
        // dropped, and running ones fail isCurrent before storing.
        synchronized (queue) {
            if (generation != queue.generation) {
                queue.executor.clear2();
            }
            queue.queue = sources == null ? new ArrayList() : new ArrayList(sources);
            queue.generation = generation;
            // A negative index evicts every decoded bitmap, so none from the previous queue
            // survives.
            queue.trimToWindow(-1, 0);
        }
        owner.logTiming(
                owner.startNanos,
                owner.sourceKey,
                "prepare-queue",
                "index="
                        + owner.page
                        + " count="
                        + owner.pendingRequests.size()
                        + " uri="
                        + owner.currentItem.uri);
        ImageRenderer.applyPrefetch(owner);
        owner.setState(2);
    }
}
