/*
 * Turns danmaku items held by the ThrottleController into cached text bitmaps and draws them.
 * rebuild renders a bitmap for every active item and recent event, recomputes scroll motion for
 * the current style, then calls layout. layout copies the model's current items into rowItems and
 * topItems and pairs each with its bitmap through a two-step lookup: item.core to style key in
 * bitmapKeys, style key to bitmap in bitmapCache. draw reads only those copied lists, so layout
 * has to run after items change for draw to show them. setScale drops cached styles and rebuilds
 * everything.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.access.CastSessionOwner;
import app.cache.media.LruMap;
import app.update.ShortLinkLogger;
import app.log.LogText;
import app.settings.DanmakuOptions;
import app.settings.LoadLimiter;
import app.throttle.ActiveEntry;
import app.throttle.QualityProfile;
import app.throttle.ThrottleController;
import app.throttle.TimestampedEvent;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import net.belvelio.TextStyleCache;

import java.util.ArrayList;

public final class DanmakuRenderer {
    /**
     * Added on every side of a bitmap's bounds by unionBounds.
     */
    private static final float BITMAP_PADDING = 2.0f;

    private final LoadLimiter settingsHolder;
    private final ThrottleController danmakuModel;
    private final BitmapLruCache bitmapCache = new BitmapLruCache();
    /**
     * Maps an item's core string to its style key, so items with identical text, color and style
     * share one bitmap in bitmapCache.
     */
    private final LruMap bitmapKeys = new LruMap(5, (byte) 0);
    /**
     * rowItems and rowBitmaps are parallel: the bitmap at index i belongs to the entry at index i,
     * and is null when none was rendered.
     */
    final ArrayList<ActiveEntry> rowItems = new ArrayList<ActiveEntry>(50);
    final ArrayList<Bitmap> rowBitmaps = new ArrayList<Bitmap>(50);
    /**
     * Parallel in the same way as rowItems and rowBitmaps, for the recent events drawn in the
     * lower-left list.
     */
    final ArrayList<TimestampedEvent> topItems = new ArrayList<TimestampedEvent>(3);
    final ArrayList<Bitmap> topBitmaps = new ArrayList<Bitmap>(3);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    float scale;
    QualityProfile normalStyle;
    QualityProfile smallStyle;
    private final TextStyleCache styleCache = new TextStyleCache(1);
    int viewWidth;
    int viewHeight;
    float rowHeight;
    float topMargin;
    float bottomMargin;
    float rowStep;
    int lineCount = 1;
    private DanmakuOptions cachedSettings;
    /**
     * Together with cachedSettings starting null, this makes the first layout compute styles;
     * setScale resets both to force a recompute.
     */
    int lastLineCount = -1;
    private static final int BASE_BOTTOM_MARGIN = 88;

    public DanmakuRenderer(float scale, LoadLimiter settingsHolder, ThrottleController danmakuModel) {
        this.scale = scale;
        this.settingsHolder = settingsHolder;
        this.danmakuModel = danmakuModel;
    }

    public void layout(int width, int height) {
        DanmakuOptions settings = settingsHolder.getOptions();
        int maxItems = danmakuModel.getLoadLevel();
        // Styles are re-fetched only when the options object changes identity or the model's load
        // level differs from the last layout.
        boolean changed = cachedSettings != settings || lastLineCount != maxItems;
        if (changed) {
            cachedSettings = settings;
            lastLineCount = maxItems;
            normalStyle = styleFor("normal");
            smallStyle = styleFor("small");
        }

        viewWidth = width;
        viewHeight = height;
        rowHeight = normalStyle.maxScale;
        // For a 1080 px tall view, topMargin is 21.6 px.
        topMargin = height * 0.02f;
        // At scale 1.5 the bottom margin is 132 px.
        bottomMargin = BASE_BOTTOM_MARGIN * scale;
        int loadLevel;
        synchronized (danmakuModel) {
            // A density of "high" gives two bottom lines; every other value gives one.
            loadLevel = "high".equals(danmakuModel.limiter.getOptions().density) ? 2 : 1;
        }
        lineCount = Math.max(1, loadLevel);
        // Scroll rows begin below this offset: topMargin 21.6, rowHeight 40 and lineCount 2 give
        // 101.6.
        rowStep = topMargin + rowHeight * lineCount;

        // draw works on these copies, so the model can change between layout calls without
        // affecting the lists being drawn.
        danmakuModel.copyAllTo(rowItems);
        danmakuModel.copyRecentTo(topItems);

        rowBitmaps.clear();
        for (int i = 0, size = rowItems.size(); i < size; i++) {
            // An item with no stored key gets a null bitmap, which draw skips.
            String key = (String) bitmapKeys.get((String) rowItems.get(i).item.core);
            rowBitmaps.add(key != null ? (Bitmap) bitmapCache.get(key) : null);
        }

        topBitmaps.clear();
        for (int i = 0, size = topItems.size(); i < size; i++) {
            String key = (String) bitmapKeys.get((String) topItems.get(i).item.core);
            topBitmaps.add(key != null ? (Bitmap) bitmapCache.get(key) : null);
        }
    }

    /**
     * Clears both caches before re-rendering, so bitmaps built for an old style or scale are not
     * reused.
     */
    public void rebuild() {
        DanmakuOptions settings = settingsHolder.getOptions();

        bitmapCache.clear();
        bitmapKeys.clear();
        rebuildDanmakuState(danmakuModel, settings);

        ArrayList<ActiveEntry> snapshot = danmakuModel.snapshot();
        for (int i = 0; i < snapshot.size(); i++) {
            CastSessionOwner item = snapshot.get(i).item;
            // Each active item is rendered with the style named by its tokenSource.
            renderBitmap(item, displayText(item, settings), (String) item.clock, styleFor((String) item.tokenSource));
        }
        ArrayList<TimestampedEvent> volumes = danmakuModel.copyRecentEvents();
        QualityProfile smallStyle = styleFor("small");
        for (int i = 0; i < volumes.size(); i++) {
            CastSessionOwner item = volumes.get(i).item;
            // Recent events always use the small style, matching the lower-left list in draw.
            renderBitmap(item, displayText(item, settings), (String) item.clock, smallStyle);
        }

        // Uses the last size passed to layout; before any layout call that size is 0 by 0.
        layout(viewWidth, viewHeight);
    }

    private void rebuildDanmakuState(ThrottleController danmakuModel, DanmakuOptions settings) {
        // Position update, pruning and motion recompute all run under the model's lock.
        synchronized (danmakuModel) {
            long now = danmakuModel.clock.uptimeMillis();
            danmakuModel.updatePositions(now);
            int maxCount = danmakuModel.computeMaxCount(danmakuModel.limiter.getOptions());

            // Recompute width and speed for the current style while keeping each item's position.
            for (int i = danmakuModel.scrollItems.size() - 1; i >= 0; i--) {
                ActiveEntry entry = danmakuModel.scrollItems.get(i);
                // Entries whose index is at or above the current maximum count are dropped.
                if (entry.index >= maxCount) {
                    danmakuModel.scrollItems.remove(i);
                    continue;
                }

                float position = entry.position;
                CastSessionOwner item = entry.item;
                String text = displayText(item, settings);
                QualityProfile style = styleFor((String) item.tokenSource);
                float itemWidth = Math.max(0, measureWidth(text, style));
                float total = danmakuModel.scrollPosition + itemWidth;
                // Speed covers scrollPosition plus the item width in 10 / speedFactor seconds:
                // scrollPosition 1920, width 80, speedFactor 1 gives 2000 px over 10 s, so 200
                // px/s.
                float speed = total / (10000.0f / danmakuModel.speedFactor / 1000.0f);
                // The start time is back-dated by the time needed to travel from scrollPosition to
                // the current position, so the item keeps its place: (1920 - 1520) / 200 = 2 s
                // gives now - 2000.
                long start = now - Math.max(0, Math.round((danmakuModel.scrollPosition - position) / speed * 1000));

                entry.startOffset = itemWidth;
                entry.velocity = speed;
                entry.startTime = start;
                entry.position = position;
            }

            danmakuModel.updateLimiter();
        }
    }

    public void draw(Canvas canvas, DanmakuOptions settings) {
        if (!settings.enabled) {
            return;
        }
        long now = danmakuModel.clock.uptimeMillis();
        // Opacity is a percentage mapped to 0–255: 80 gives 204.
        int visibleAlpha = settings.opacity * 255 / 100;

        Paint paint = bitmapPaint;
        for (int i = 0, size = rowItems.size(); i < size; i++) {
            ActiveEntry entry = rowItems.get(i);
            Bitmap bitmap = rowBitmaps.get(i);
            if (bitmap == null) {
                continue;
            }

            int alpha = visibleAlpha;
            if (!"scroll".equals((String) entry.item.ownerAuthority)) {
                long expiresAt = entry.expiresAt;
                // An expiresAt of zero or less means the entry never fades.
                long remaining = expiresAt <= 0L ? Long.MAX_VALUE : Math.max(0L, expiresAt - now);
                if (remaining < 500L) {
                    // Non-scroll entries fade over their last 500 ms: 250 ms left gives half the
                    // visible alpha.
                    alpha = (int) (visibleAlpha * (remaining / 500f));
                }
            }

            paint.setAlpha(alpha);
            // Scrolling entries draw at their own position; others are centred horizontally.
            float x = "scroll".equals((String) entry.item.ownerAuthority) ? entry.position : (viewWidth - bitmap.getWidth()) / 2f;
            canvas.drawBitmap(bitmap, x, computeY(entry), paint);
        }

        if (!topItems.isEmpty()) {
            float itemStep = smallStyle.maxScale + 4 * scale;
            // The recent-event list is stacked to end 4 * scale above the bottom rows, its top
            // moving up by one itemStep per event.
            float volumeY = viewHeight - bottomMargin - rowHeight * lineCount - 4 * scale - topItems.size() * itemStep;
            int volumeAlpha = Math.round(visibleAlpha * 0.6f);
            for (int i = 0; i < topItems.size(); i++) {
                Bitmap bitmap = topBitmaps.get(i);
                if (bitmap == null) {
                    continue;
                }
                paint.setAlpha(volumeAlpha);
                canvas.drawBitmap(bitmap, 24 * scale, volumeY, paint);
                volumeY += itemStep;
            }
        }
    }

    /**
     * Scale is clamped to at least 0.1, and changes under 0.001 are ignored, so repeated equal
     * calls do not trigger a rebuild.
     */
    public void setScale(float newScale) {
        newScale = Math.max(0.1f, newScale);
        if (Math.abs(scale - newScale) < 0.001f) {
            return;
        }
        scale = newScale;
        cachedSettings = null;
        lastLineCount = -1;
        synchronized (styleCache) {
            styleCache.styles.clear();
        }
        rebuild();
    }

    /**
     * Styles are looked up in styleCache by mode, the options' fontScale, an outline flag and the
     * current scale; the outline flag is set only while the model's loadLevel is below 2.
     */
    public QualityProfile styleFor(String mode) {
        int maxItems = settingsHolder.getOptions().fontScale;
        boolean enabled;
        synchronized (danmakuModel) {
            enabled = danmakuModel.loadLevel < 2;
        }
        return styleCache.getTextStyle(mode, maxItems, enabled, scale);
    }

    public void renderBitmap(CastSessionOwner item, String text, String color, QualityProfile style) {
        // The key joins text, color and the style's cache key, so equal content in the same style
        // reuses one bitmap.
        String styleKey = text + "|" + color + "|"
                + TextStyleCache.cacheKey(style.name, style.maxItems, style.enabled, scale);
        if ((Bitmap) bitmapCache.get(styleKey) != null) {
            bitmapKeys.put((String) item.core, styleKey);
            return;
        }

        float width = measureWidth(text, style);
        float height = style.maxScale;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(
                    Math.max(1, (int) Math.ceil(width)),
                    Math.max(1, (int) Math.ceil(height)),
                    Bitmap.Config.ARGB_8888
            );
        } catch (OutOfMemoryError oom) {
            ShortLinkLogger receiver = LegacyMediaUtils.logger;
            if (receiver != null) {
                receiver.logger.warn("overlay-render", "bitmap-alloc-failed", LogText.withCause("skip danmaku render", oom));
            }
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(style.scale);
        // Centres the text vertically; ascent is negative, so height 40, ascent -30, descent 8
        // give a baseline of (40 - 8 + 30) / 2 = 31.
        float baseline = (height - paint.getFontMetrics().descent - paint.getFontMetrics().ascent) / 2f;
        float outlineWidth = style.decay;
        // The black stroke is drawn first and the fill on top, so the outline only shows around
        // the glyphs.
        if (style.enabled) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.decay);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, outlineWidth, baseline, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        int c = Color.WHITE;
        // A color string that Color.parseColor rejects leaves the text white.
        try {
            c = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
        }
        paint.setColor(c);
        canvas.drawText(text, outlineWidth, baseline, paint);

        bitmapCache.putBitmap(styleKey, bitmap);
        bitmapKeys.put((String) item.core, styleKey);
    }

    /**
     * Width includes the outline on both sides, matching the decay offset renderBitmap uses for x;
     * textPaint is shared across calls.
     */
    public float measureWidth(String text, QualityProfile style) {
        Paint paint = textPaint;
        paint.setTextSize(style.scale);
        return paint.measureText(text) + style.decay * 2f;
    }

    public float computeY(ActiveEntry entry) {
        String source = (String) entry.item.ownerAuthority;
        if ("scroll".equals(source)) {
            // Row index 1 with rowHeight 40 and rowStep 101.6 gives y = 141.6.
            return entry.index * rowHeight + rowStep;
        }
        if ("top".equals(source)) {
            return entry.index * rowHeight + topMargin;
        }
        // Bottom rows count up from the bottom margin: index 0 with lineCount 2 sits two row
        // heights above it.
        return viewHeight - bottomMargin - rowHeight * (lineCount - entry.index);
    }

    /**
     * The sender is prefixed with a full-width colon only when showSender is on and the sender
     * text is not empty.
     */
    public static String displayText(CastSessionOwner item, DanmakuOptions settings) {
        String text = (String) item.listenerHost;
        if (settings.showSender) {
            String sender = (String) item.replies;
            if (!sender.isEmpty()) {
                return sender + "：" + text;
            }
        }
        return text;
    }

    /**
     * Grows bounds to cover the bitmap at (x, y), rounded outward and padded by BITMAP_PADDING on
     * every side.
     */
    public static void unionBounds(Rect bounds, float x, float y, Bitmap bitmap) {
        bounds.union(
                (int) Math.floor(x) - (int) BITMAP_PADDING,
                (int) Math.floor(y) - (int) BITMAP_PADDING,
                (int) Math.ceil(x + bitmap.getWidth()) + (int) BITMAP_PADDING,
                (int) Math.ceil(y + bitmap.getHeight()) + (int) BITMAP_PADDING
        );
    }

    public void clearCaches() {
        bitmapCache.clear();
        bitmapKeys.clear();
        rowItems.clear();
        rowBitmaps.clear();
        topItems.clear();
        topBitmaps.clear();
    }

    /** Drops every cached bitmap and laid-out row; called once when the overlay is released. */
    public void release() {
        clearCaches();
    }

    /**
     * From TRIM_MEMORY_RUNNING_LOW (10) up, the shared bitmap cache is emptied; bitmaps of rows
     * on screen stay until the next layout. From TRIM_MEMORY_UI_HIDDEN (20) up, nothing is shown,
     * so everything is dropped.
     */
    public void trimMemory(int level) {
        if (level >= 20) {
            clearCaches();
        } else if (level >= 10) {
            bitmapCache.clear();
            bitmapKeys.clear();
        }
    }
}
