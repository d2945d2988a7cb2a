/*
 * Draws one of two decorations, chosen by constructor: the Context constructor gives variant 0, a
 * centred row of icon tiles over a soft glow followed by three dots, and the MainActivity
 * constructor gives variant 1, a faint glow near the bottom whose colour depends on the theme.
 * onDraw casts model to the type its branch expects, so variant and model must stay matched or
 * drawing throws ClassCastException. Decoded icon bitmaps are kept in DrawCache.viewCache keyed by
 * resource id and reused across frames, and DrawCache's shared path and rects are reused as
 * scratch objects while drawing.
 */
package app.update;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.SparseArray;
import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

public final class CarouselView extends View {
    public final int variant;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    // Icon drawable ids (variant 0) or the Theme (variant 1).
    public Object model;

    public CarouselView(Context context) {
        super(context);
        variant = 0;
        model = new int[] {R.drawable.carousel_icon_1, R.drawable.carousel_icon_2,
                R.drawable.carousel_icon_3, R.drawable.carousel_icon_4, R.drawable.carousel_icon_5};
    }

    public CarouselView(MainActivity activity) {
        super(activity);
        variant = 1;
        // The theme is read once here; onDraw uses this stored value and does not call
        // Theme.current() again.
        model = Theme.current();
    }

    @Override public final void onDraw(Canvas canvas) {
        switch (variant) {
        case 0: {
        float width = getWidth(), height = getHeight();
        // The row is centred as if it were 376 px wide, and each 54 px tile is centred vertically
        // on centerY because its top is centerY - 27; for example, a 1000 px wide view gives left
        // = 312. Bitmap filtering and dither are turned on once here and stay on for the icon
        // draws below.
        float left = (width - 376f) * 0.5f; float centerY = height * 0.52f; paint.setStyle(Paint.Style.FILL); float itemTop = centerY - 27f; paint.setShader(new RadialGradient(width * 0.5f, centerY, width * 0.36f, 0x241e7cff, 0x00000000, Shader.TileMode.CLAMP)); bounds.set(width * 0.12f, height * 0.28f, width * 0.88f, height * 0.76f); canvas.drawOval(bounds, paint); paint.setShader(null); paint.setFilterBitmap(true); paint.setDither(true);
        // Tile i starts at left + 66 * i, so with left 312 the tiles begin at 312, 378, 444 and so
        // on. The shadow is cleared right after the tile is drawn, so the icon bitmap is drawn
        // without it.
        float radius = 9.72f; float iconSize = 54f; int[] iconResIds = (int[]) model; for (int i = 0; i < iconResIds.length; i++) { int resId = iconResIds[i]; float x = i * 66f + left; bounds.set(x, itemTop, x + iconSize, itemTop + iconSize); paint.setShadowLayer(12f, 0f, 0f, 0x443a9cff); paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(x, itemTop, x + iconSize, itemTop + iconSize, 0x44ffffff, 0x22bbd8ff, Shader.TileMode.CLAMP)); canvas.drawRoundRect(bounds, radius, radius, paint); paint.setShader(null); paint.clearShadowLayer();
            Resources res = getResources();
            SparseArray<Bitmap> bCache = DrawCache.viewCache;
            // The returned save count lets restoreToCount drop this tile's clip; otherwise each
            // clip would intersect the previous one and every later tile would be clipped away.
            int save = canvas.save();
            android.graphics.Path clip = DrawCache.tempPath;
            // Clipping to the tile's rounded rectangle makes the icon's corners follow the tile's
            // corners.
            clip.reset(); clip.addRoundRect(bounds, radius, radius, android.graphics.Path.Direction.CW); canvas.clipPath(clip);
            // Decoding is skipped when resources are unavailable or the tile has no area.
            if (res != null && !(bounds.width() <= 0f) && !(bounds.height() <= 0f)) {
                Bitmap cached = bCache.get(resId);
                // A bitmap is decoded on a cache miss or when the cached one has been recycled.
                // Setting inScaled to false keeps the decoded pixel size independent of screen
                // density. A failed decode returns null and is not cached, so it is tried again on
                // the next frame.
                if (cached == null || cached.isRecycled()) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    o.inDither = true; o.inScaled = false;
                    cached = BitmapFactory.decodeResource(res, resId, o);
                    if (cached != null) bCache.put(resId, cached);
                }
                if (cached != null && !cached.isRecycled()) {
                    int bw = cached.getWidth(), bh = cached.getHeight();
                    if (bw > 0 && bh > 0) {
                        // For example, a 54x54 tile has ratio 1 and a 200x100 bitmap has ratio 2,
                        // so the bitmap is drawn 54 px wide and 27 px tall with 13.5 px of space
                        // above and below.
                        float boundsRatio = bounds.width() / bounds.height();
                        float bitmapRatio = (float) bw / bh;
                        Rect src = DrawCache.tempRect; src.set(0, 0, bw, bh);
                        RectF dst = DrawCache.tempRectF; dst.set(bounds);
                        // Fit the bitmap inside the tile, keeping its aspect ratio.
                        if (bitmapRatio > boundsRatio) { float dstH = bounds.width() / bitmapRatio; float dstTop = (bounds.height() - dstH) * 0.5f + bounds.top; dst.set(bounds.left, dstTop, bounds.right, dstH + dstTop); }
                        else { float dstW = bounds.height() * bitmapRatio; float dstLeft = (bounds.width() - dstW) * 0.5f + bounds.left; dst.set(dstLeft, bounds.top, dstW + dstLeft, bounds.bottom); }
                        canvas.drawBitmap(cached, src, dst, paint);
                    }
                }
            }
            canvas.restoreToCount(save);
                        }
        // The last tile ends at left + 4*66 + 54 = left + 318, so the first dot sits 28 px past it
        // and the next two follow at 24 px steps. The dot positions are fixed offsets from left
        // and do not depend on the number of icons.
        float dotX = left + 270f + 48f + 28f; paint.setColor(0xd8e9f4ff); canvas.drawCircle(dotX, centerY, 4f, paint); canvas.drawCircle(dotX + 24f, centerY, 4f, paint); canvas.drawCircle(dotX + 48f, centerY, 4f, paint);
        return;
        }
        default: {
        float width = getWidth(), height = getHeight();
        // When the theme is not dark, both gradient stops are fully transparent, so the oval
        // leaves nothing visible. The oval covers 28% to 72% of the width and 74% to 92% of the
        // height.
        paint.setStyle(Paint.Style.FILL); paint.setShader(new RadialGradient(width * 0.5f, height * 0.83f, width * 0.3f, ((Theme) model).isDark ? 0x221b7cff : 0x00000000, 0x00000000, Shader.TileMode.CLAMP)); bounds.set(width * 0.28f, height * 0.74f, width * 0.72f, height * 0.92f); canvas.drawOval(bounds, paint); paint.setShader(null);
        return;
        }
        }
    }
}
