/*
 * Replaces what the ImageRenderer shows with a grid of up to six images from the given list. It
 * first clears the renderer's state as a new generation, then builds a CanvasState describing the
 * slots and pages. Next it lays out a black FrameLayout overlay of equal tiles, creating an
 * ImageView, BitmapLoader and ImageSlot for each visible tile. Each visible tile gets a RenderTask
 * on the prefetch executor that decodes its item at the tile's size. Finally the overlay is placed
 * over the container, all slots are applied, and state 2 is set.
 */
package app.image;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.WindowState;
import app.capability.ZoomState;
import app.cast.TaskRunner;
import app.playback.Resolution;
import app.task2.PositionTracker;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import player.legacy.LegacyPlayerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public final class GroupRenderTask implements Runnable
{
    public final ImageRenderer host;
    public final ArrayList items;
    public final String traceId;
    public final long groupStartTime;
public final int requestedCount,requestedSlots;
    public GroupRenderTask(ImageRenderer host, long groupStartTime, ArrayList items, int requestedSlots,String traceId,int requestedCount) {

        this.host = host;
        this.groupStartTime = groupStartTime;
        this.items = items;
this.requestedSlots=requestedSlots;
        this.traceId = traceId;
        this.requestedCount=requestedCount;
    }

    @Override
    public void run()
    {
             ImageRenderer host=this.host;
        ArrayList <MediaSource2> items=this.items;
      int numReturnSubItem=requestedSlots;
        // Same reset sequence as the renderer's teardown command: pending frames, renders,
        // requests and cache are cleared and the generation advances, so work queued for the
        // previous content carries an old generation.
        host.cancelFrame();
        host.generation++;
        ImageRenderer.cancelRender(host);
        host.pendingRequests.clear();
        host.flags = 0;
        host.page = -1;
        host.memoryCache.reset();
        // Negative start times are clamped to 0.
        host.requestId =Math.max(0,groupStartTime);
        // The list must hold at least one item; an empty list throws IndexOutOfBoundsException
        // here.
        host.currentItem = items.get(0);
        host.sourceKey = ImageRenderer.keyFor(host, host.generation);
        host.startNanos = System.nanoTime();
        host.clearPrefetch();
        host.traceId = null;
        host.traceStartNanos = 0;
        host.released = false;
        host.usingPrefetch = true;
        host.showPending = false;
        host.prefetchPending = false;
        host.bitmapLoader.reset();
        host.transform.setImageDimensions(1, 1, 1, 1);
        host.imageView.setVisibility(View.GONE);
        // The slot count is clamped to 1..6, e.g. 9 becomes 6 and 0 becomes 1.
        int effective = Math.max(1, Math.min(6, numReturnSubItem));
        host.title=this.traceId;
        // Logged when the two requests differ after clamping, e.g. requestedSlots 2 against
        // requestedCount 4. The title, which holds the trace id, is given as the reason.
        if (effective != Math.max(1, Math.min(6,requestedCount)))
        {
            StringBuilder message = new StringBuilder("requested=");
            message.append(requestedCount).append(" effective=").append(effective).append(" reason=");
            host.logInfo("group-window-degraded", message.append(host.title).toString());
        }

        List<WindowState> windows = new ArrayList<>();
        int windowCount = Math.max(1, Math.min(6, effective));
        int total = items == null ? 0 : items.size();
        // One WindowState is made per shown item, at most windowCount of them. Only the first
        // starts selected, and all start as "loading".
        for (int index = 0, limit = Math.min(total, windowCount); index < limit; index++) {
            MediaSource2 item = items.get(index);
            String label = ImageRenderer.itemLabel(index, item);
            windows.add(new WindowState(
                    AirPlayStatusCodes.appendNumber(index, "image-group:slot-"),
                    index,
                    label,
                    item.title,
                    item.width,
                    item.height,
                    item.endMs,
                    ZoomState.DEFAULT,
                    index == 0,
                    "loading"));
        }
        // Pages needed to show every item, rounded up: 7 items in 3 windows give 3 pages.
        // windowCount is at least 1, so the zero branch is not taken.
        int pageCount = windowCount <= 0 ? 0 : (int) Math.ceil((double) total / (double) windowCount);
        host.viewModel=new CanvasState(
                "image-group",
                "grid",
                windowCount,
                windows.isEmpty() ? "" : windows.get(0).windowId,
                "",
                0,
                total,
                pageCount,
                host.title,
                windows);

            // Captured after the new generation and trace key are set and before host.reset(),
            // then handed to every RenderTask below.
            int generation = host.generation;
            String traceId = host.sourceKey;
            long startNanos = host.startNanos;
        host.reset();
        Context context = host.imageView.getContext();
        host.overlay = new FrameLayout(context);
        host.overlay.setBackgroundColor(Color.BLACK);
        int itemCount = items.size();
                long capacityBytes = PositionTracker.memorySnapshot().maximum;
        // The slot count may be lowered from the memory ceiling reported by memorySnapshot. Any
        // difference from the clamped request is logged with the byte figure.
        int slotCount = LegacyPlayerUtils.computeThreadCount(effective, capacityBytes);
        int requested = Math.max(1, Math.min(6,numReturnSubItem));
        if (slotCount != requested)
        {
            host.logInfo("group-window-degraded", "requested=" + requested + " effective=" + slotCount + " availableBytes=" + capacityBytes);
        }
        int visible = Math.min(itemCount, slotCount);
                // Columns by visible count: 1 gives 1, 2 to 4 give 2, and 5 or 6 give 3. Rows
                // round up, e.g. 5 visible in 3 columns need 2 rows.
                int columns = visible <= 1 ? 1 : visible <= 4 ? 2 : 3;
        int rows = (visible + columns - 1) / columns;
        // A container not yet laid out reports 0, so the screen size is used instead.
        int gridWidth = host.container.getWidth() > 0 ? host.container.getWidth() : host.imageView.getResources().getDisplayMetrics().widthPixels;
                int gridHeight = host.container.getHeight() > 0 ? host.container.getHeight() : host.imageView.getResources().getDisplayMetrics().heightPixels;
                // Tiles split the area evenly, e.g. 1920x1080 in 3 columns and 2 rows gives
                // 640x540. Integer division leaves any remainder unused.
                int tileWidth = Math.max(1, gridWidth / Math.max(1, columns));
                int tileHeight = Math.max(1, gridHeight / Math.max(1, rows));
        float density = host.imageView.getResources().getDisplayMetrics().density;
                int outerPadding = LegacyMediaUtils.scaleByFactor(density, 4);
                int borderPadding = LegacyMediaUtils.scaleByFactor(density, 1);
                // index walks the cells row by row. Cells past the visible count still get a
                // holder, but it is made invisible, e.g. the sixth cell when 5 items fill a 3x2
                // grid.
                int index = 0;
        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                Context rendererContext=host.imageView.getContext();
                FrameLayout holder = new FrameLayout(rendererContext);
                FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(tileWidth, tileHeight);
                slotParams.leftMargin = column * tileWidth;
                slotParams.topMargin = row * tileHeight;
                // Every holder starts with half the outer padding; visible ones replace it with
                // the border width.
                holder.setPadding(outerPadding / 2, outerPadding / 2, outerPadding / 2, outerPadding / 2);
                host.overlay.addView(holder, slotParams);
                if (index < visible)
                {
                    holder.setBackground(host.createBackground(borderPadding, false));
                    holder.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
                    ImageView view = new ImageView(host.imageView.getContext());
                    view.setBackgroundColor(Color.BLACK);
                    view.setScaleType(ImageView.ScaleType.MATRIX);
                    holder.addView(view, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    BitmapLoader loader = new BitmapLoader(view, host.logger);
                    // Each visible slot gets its own loader and ImageSlot, kept in slotViews and
                    // pendingSlots on the renderer.
                    host.slotViews.add(loader);
                    ImageSlot renderer = new ImageSlot(index, holder, view, loader, ImageRenderer.copyLayoutParams(slotParams));
                    host.pendingSlots.add(renderer);
                    MediaSource2 item = items.get(index);
                    int areaWidth = host.container.getWidth() > 0 ? host.container.getWidth() : host.imageView.getResources().getDisplayMetrics().widthPixels;
                    int areaHeight = host.container.getHeight() > 0 ? host.container.getHeight() : host.imageView.getResources().getDisplayMetrics().heightPixels;
                    // Same tile size as above, used as the decode target for this slot.
                    int outputWidth = Math.max(1, areaWidth / Math.max(1, columns));
                    int outputHeight = Math.max(1, areaHeight / Math.max(1, rows));
                    float slotDensity = host.imageView.getResources().getDisplayMetrics().density;
                    Resolution loadParams = new Resolution(outputWidth, outputHeight);
                    TaskExecutor prefetch = host.prefetchExecutor;
                    RenderTask task = new RenderTask(
                            host,
                            renderer,
                            item,
                            loadParams,
                            traceId,
                            startNanos,
                            generation,
                            index);
                    // Submitted without dropping queued work; a failed submission is only logged.
                    boolean submitted = false;
                    // The pool is called directly under the executor's lock. A shut-down pool or a
                    // full queue both add to rejectedCount, and queuedCount is refreshed on
                    // success.
                    synchronized (prefetch.lock)
                    {
                        if (!prefetch.executor.isShutdown())
                        {
                            try
                            {
                                prefetch.executor.execute(new TaskRunner(prefetch,task,1));
                                prefetch.queuedCount = prefetch.executor.getQueue().size();
                                submitted = true;
                            }
                            catch (RejectedExecutionException rejected)
                            {
                                prefetch.rejectedCount++;
                            }
                        }
                        else
                        {
                            prefetch.rejectedCount++;
                        }
                    }
                    // A rejection is logged only while this group's generation is still current.
                    if (!submitted && host.isCurrentGeneration(generation))
                    {
                        host.logError("group-render-rejected", "trace=" + traceId + " index=" + index + " uri=" + item.uri, null);
                    }
                }
                else
                {
                    holder.setVisibility(View.INVISIBLE);
                }

                index++;
            }
        }

        host.container.addView(host.overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The overlay goes over the container and is raised above the existing image view before
        // the slots are applied.
        host.overlay.bringToFront();
        host.applyAllSlots();
        host.setState(2);
    }
}
