/*
 * Draws danmaku overlay items into a plain View and limits each redraw to the screen area the
 * items cover. ViewTask 0 is posted with postDelayed for the time ThrottleController reports until
 * its next expiry. When it runs, it prunes that state, calls updateDirtyRegion and reposts itself,
 * while ViewTask 1 (handed to ConnectionGuard) only recomputes the region. updateDirtyRegion lays
 * out DanmakuRenderer and unions the bounds of the previous and current items. It then invalidates
 * just that rectangle, unless fullRedrawNeeded asks for the whole view, and onDraw lets the
 * renderer paint. Methods guarded by releaseGate.isAllowed() return early, and release sets the
 * gate's AtomicBoolean payload.
 */
package app.overlay;

import app.access.CastSessionOwner;
import app.cast.TaskRunner;
import app.image.FrameDispatcher;
import app.settings.DanmakuOptions;
import app.settings.LoadLimiter;
import app.throttle.ActiveEntry;
import app.throttle.ThrottleController;
import app.update.ConnectionGuard;
import cast.extension.CastHandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plain View backend. Reuses the danmaku renderer, but only invalidates the region covered by the
 * previous and current items instead of the whole view.
 */
public final class RenderView extends View implements OverlayBackend {
    public final CastHandler releaseGate;
    public final LoadLimiter settingsProvider;
    public final ThrottleController renderState;
    public final ConnectionGuard scheduler;
    public final DanmakuRenderer renderer;
    public final FrameDispatcher frameCallback;
    public final ViewTask drawRunnable;
    /**
     * Starts true so the first updateDirtyRegion invalidates the whole view; start, refresh,
     * setTopPadding and onSizeChanged set it again after changes that can move every item.
     */
    public boolean fullRedrawNeeded;
    /**
     * True while drawRunnable waits in the view's message queue, so it can be removed before a new
     * one is posted and at most one is pending.
     */
    public boolean callbackScheduled;
    /** Set while a Choreographer frame callback is posted (FrameDispatcher). */
    public boolean dirty;
    public int unusedCounter;
    /**
     * Bounds of the items at the last updateDirtyRegion; with hadContent it tells which pixels
     * must be erased now. currentRect holds this pass's bounds and dirtyRect their union, and all
     * three are reused on every pass.
     */
    public final Rect previousRect;
    public final Rect currentRect;
    public final Rect dirtyRect;
    public boolean hasContent;
    public boolean hadContent;

    public RenderView(Context context, LoadLimiter settingsProvider) {
        super(context);
        this.frameCallback = new FrameDispatcher(2, this);
        this.drawRunnable = new ViewTask(this, 0);
        this.releaseGate = new CastHandler(12);
        CastHandler guardCallback = new CastHandler(14, this);
        this.previousRect = new Rect();
        this.currentRect = new Rect();
        this.dirtyRect = new Rect();
        this.fullRedrawNeeded = true;
        this.settingsProvider = settingsProvider;
        renderState = new ThrottleController(settingsProvider);
        renderer = new DanmakuRenderer(getResources().getDisplayMetrics().density, settingsProvider, renderState);
        // The ViewTask with id 1 given to ConnectionGuard only recomputes the dirty region, while
        // drawRunnable (id 0) also prunes and reschedules.
        scheduler = new ConnectionGuard(renderState, guardCallback, new ViewTask(this, 1));
        setFocusable(false);
        // Android skips onDraw for views marked as not drawing, so this flag must be cleared for
        // the renderer to run.
        setWillNotDraw(false);
    }

    @Override
    public void start() {
        if (!releaseGate.isAllowed()) {
            return;
        }
        // speedPercent is a percentage, so 150 becomes a factor of 1.5.
        float speed = settingsProvider.getOptions().speedPercent / 100.0f;
        renderState.setSpeedFactor(speed);
        renderer.rebuild();
        renderState.prune();
        // The rebuild can change every item, so the next pass repaints the whole view instead of a
        // rectangle.
        fullRedrawNeeded = true;
        scheduler.acquire();
        scheduleFrame();
        invalidate();
    }

    @Override
    public void pause() {
        scheduler.reset();
        if (callbackScheduled) {
            removeCallbacks(drawRunnable);
            callbackScheduled = false;
        }
        renderState.clear();
        int width = getWidth();
        int height = getHeight();
        renderer.layout(width, height);
        // Emptying the baseline makes the next updateDirtyRegion treat the view as blank before,
        // while the full invalidate below erases what was drawn.
        previousRect.setEmpty();
        hadContent = false;
        invalidate();
    }

    @Override
    public void release() {
        ((AtomicBoolean) releaseGate.payload).set(true);
        scheduler.reset();
        if (callbackScheduled) {
            removeCallbacks(drawRunnable);
            callbackScheduled = false;
        }
        renderState.clear();
        renderer.clearCaches();
    }

    @Override
    public String getBackendName() {
        return "window_view";
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void addItem(CastSessionOwner comment) {
        if (!releaseGate.isAllowed()) {
            return;
        }
        // View.post runs the task on the UI thread, where the renderer is also laid out and drawn.
        this.post(new TaskRunner(this, comment, 19));
    }

    @Override
    public void setTopPadding(int timelinePosition) {
        if (!releaseGate.isAllowed()) {
            return;
        }
        // Maps the position to a load level: 5 gives 1; 10 or 20 give 2; any other value of 15 or
        // more gives 3 (15 → 3, 30 → 3); the rest give 0 (7 → 0).
        int bucket = timelinePosition == 5 ? 1 : (timelinePosition == 10 || timelinePosition == 20 ? 2 : (timelinePosition >= 15 ? 3 : 0));
        if (bucket == renderState.getLoadLevel()) {
            return;
        }
        // Written under the controller's lock, and an unchanged level returns above without a
        // rebuild.
        synchronized (renderState) {
            renderState.loadLevel = Math.max(0, Math.min(3, bucket));
        }
        renderer.rebuild();
        fullRedrawNeeded = true;
        invalidate();
    }

    @Override
    public void refresh() {
        if (!releaseGate.isAllowed()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        renderer.layout(width, height);
        fullRedrawNeeded = true;
        scheduler.acquire();
        scheduleFrame();
        invalidate();
    }

    public void scheduleFrame() {
        if (callbackScheduled) {
            removeCallbacks(drawRunnable);
            callbackScheduled = false;
        }
        // Long.MAX_VALUE means nothing is waiting to expire, so no callback is posted until
        // something calls this again; a delay of 0 is raised to 1 ms.
        long delay = renderState.timeUntilNextExpiry();
        if (delay == Long.MAX_VALUE) {
            return;
        }
        callbackScheduled = true;
        delay = Math.max(1L, delay);
        postDelayed(drawRunnable, delay);
    }

    public void updateDirtyRegion() {
        DanmakuOptions settings = settingsProvider.getOptions();
        int width = getWidth();
        int height = getHeight();
        renderer.layout(width, height);
        getWidth();
        getHeight();
        this.currentRect.setEmpty();
        boolean hasVisibleItem = false;
        if (settings.enabled) {
            int i = 0;
            while (i < renderer.rowItems.size()) {
                float x;
                ActiveEntry entry = renderer.rowItems.get(i);
                Bitmap bitmap = renderer.rowBitmaps.get(i);
                if (bitmap != null) {
                    int itemWidth = bitmap.getWidth();
                    // Scrolling items sit at their own position, and any other kind is centred, so
                    // with viewWidth 1080 and a 200-pixel bitmap x is 440.
                    x = "scroll".equals(entry.item.ownerAuthority) ? entry.position : (float)(renderer.viewWidth - itemWidth) / 2.0f;
                    DanmakuRenderer.unionBounds(this.currentRect, x, renderer.computeY(entry), bitmap);
                    hasVisibleItem = true;
                }
                ++i;
            }
            if (!renderer.topItems.isEmpty()) {
                float topHeight = renderer.smallStyle.maxScale;
                float margin = 4.0f * renderer.scale;
                float step = topHeight + margin;
                // Top items stack upward above the row lines. With viewHeight 1000, bottomMargin
                // 20, lineCount 3, rowHeight 40, scale 1 and maxScale 30, margin is 4, step 34,
                // bottom 856, and two items start at topY 788.
                float bottom = renderer.viewHeight - renderer.bottomMargin - renderer.lineCount * renderer.rowHeight - margin;
                float topY = bottom - (float)renderer.topItems.size() * step;
                for (int index = 0; index < renderer.topItems.size(); ++index) {
                    Bitmap topBitmap = renderer.topBitmaps.get(index);
                    if (topBitmap != null) {
                        DanmakuRenderer.unionBounds(this.currentRect, 24.0f * renderer.scale, topY, topBitmap);
                        // topY advances only for items that have a bitmap, so a missing bitmap
                        // leaves no gap.
                        topY += step;
                        hasVisibleItem = true;
                    }
                }
            }
        }
        this.hasContent = hasVisibleItem;
        // A full redraw records the new bounds as the baseline and repaints everything, skipping
        // the partial-rectangle path.
        if (this.fullRedrawNeeded) {
            this.previousRect.set(this.currentRect);
            this.hadContent = this.hasContent;
            this.fullRedrawNeeded = false;
            this.invalidate();
            return;
        }
        // Nothing was drawn before and nothing is drawn now, so no pixels change and nothing is
        // invalidated.
        if (!this.hadContent && !this.hasContent) return;
        // The union covers old positions that must be erased and new ones to paint; old
        // (100,50,300,80) and new (90,50,290,80) give (90,50,300,80).
        this.dirtyRect.setEmpty();
        if (this.hadContent) {
            this.dirtyRect.union(this.previousRect);
        }
        if (this.hasContent) {
            this.dirtyRect.union(this.currentRect);
        }
        // Rect.intersect clips to the view and returns false when the area lies wholly outside it;
        // then only the baseline is updated.
        if (!this.dirtyRect.intersect(0, 0, this.getWidth(), this.getHeight())) {
            this.previousRect.set(this.currentRect);
            this.hadContent = this.hasContent;
            this.fullRedrawNeeded = false;
            return;
        }
        this.previousRect.set(this.currentRect);
        this.hadContent = this.hasContent;
        this.fullRedrawNeeded = false;
        this.invalidate(this.dirtyRect);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float scrollWidth = width;
        ThrottleController controller = this.renderState;
        synchronized (controller) {
            // A width of zero leaves the previous scroll position untouched.
            if (scrollWidth > 0.0f) {
                this.renderState.scrollPosition = scrollWidth;
            }
        }
        this.renderer.layout(width, height);
        // Nothing is invalidated here; the flag makes the next updateDirtyRegion repaint the whole
        // view at the new size.
        this.fullRedrawNeeded = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.releaseGate.isAllowed()) {
            return;
        }
        DanmakuOptions danmakuOptions = this.settingsProvider.getOptions();
        this.getWidth();
        this.getHeight();
        // The renderer paints all items each time; the dirty rectangle only decides how much of
        // the view was invalidated.
        this.renderer.draw(canvas, danmakuOptions);
    }

}
