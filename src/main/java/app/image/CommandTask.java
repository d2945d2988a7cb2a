/*
 * Runs one renderer command against the shared ImageRenderer, chosen by the int given at
 * construction. 0 marks the renderer active, refreshing first if it already was. 1 schedules a
 * frame, 2 refreshes, and 3 tears everything down. Any other value shows the current item. Each
 * case reads and writes the renderer's fields directly; the only lock taken is the one around the
 * memory cache's executor.
 */
package app.image;

import android.view.View;

import app.capability.CanvasState;

import java.util.List;

public final class CommandTask implements Runnable
{
    public final ImageRenderer owner;
    public final int command;

    public CommandTask(ImageRenderer owner, int command)
    {
        this.command = command;
        this.owner = owner;
    }

    @Override
    public void run()
    {
        switch (command)
        {
            case 0:
            {
                boolean alreadyActive = owner.active;
                if (alreadyActive)
                {
                    // Only a repeated activation refreshes; the first one just sets the flag.
                    ImageRenderer.refreshIfNeeded(owner);
                }
                owner.active = true;
                return;
            }
            case 1:
                owner.scheduleFrame();
                return;
            case 2:
                ImageRenderer.refreshIfNeeded(owner);
                return;
            case 3:
            {
                owner.cancelFrame();
                // The generation is bumped before the render is cancelled, so tasks created
                // earlier now carry an outdated generation number.
                owner.generation++;
                ImageRenderer.cancelRender(owner);
                owner.pendingRequests.clear();
                owner.flags = 0;
                owner.page = -1;
                ImageQueueManager cache = owner.memoryCache;
                cache.reset();
                TaskExecutor2 worker = cache.executor;
                // The cache's executor is shut down inline under its lock. Tasks it never started
                // are added to droppedCount, and the queue count drops to 0.
                synchronized (worker.lock)
                {
                    List<Runnable> pending = worker.executor.shutdownNow();
                    worker.droppedCount += pending.size();
                    worker.queuedCount = 0;
                }
                owner.reset();
                owner.currentItem = null;
                owner.prefetchPending = false;
                owner.clearPrefetch();
                owner.bitmapLoader.reset();
                owner.sourceKey = null;
                owner.startNanos = 0;
                owner.usingPrefetch = false;
                owner.showPending = false;
                owner.viewModel = CanvasState.EMPTY;
                owner.title = "";
                owner.imageView.setVisibility(View.GONE);
                // Both executors are shut down. The prefetch one is a TaskExecutor, so any later
                // submission to it only counts a rejection.
                owner.renderExecutor.shutdownNow();
                owner.prefetchExecutor.shutdownNow();
                owner.setState(11);
                return;
            }
            default:
                // Nothing happens when there is no current item or the item was released.
                if (owner.currentItem != null && !owner.released)
                {
                    owner.showPending = true;
                    owner.imageView.setVisibility(View.VISIBLE);
                    String traceId = owner.sourceKey;
                    long startNanos = owner.startNanos;
                    StringBuilder detail = new StringBuilder("ready=");
                    detail.append(owner.usingPrefetch);
                    detail.append(" uri=");
                    detail.append(owner.currentItem.uri);
                    owner.logTiming(startNanos, traceId, "play", detail.toString());
                    if (owner.usingPrefetch)
                    {
                        // A ready prefetched bitmap is applied now. showPending is cleared either
                        // way, but state 5 is set only if applying succeeded.
                        boolean applied = owner.applyPendingBitmap();
                        owner.showPending = false;
                        if (applied)
                        {
                            owner.setState(5);
                        }
                        return;
                    }
                    // Otherwise the prefetch is applied and state 2 is set without checking any
                    // result.
                    ImageRenderer.applyPrefetch(owner);
                    owner.setState(2);
                    return;
                }
        }
    }
}
