/*
 * Draws the logo bitmap in a centred square sized to the view's smaller side, with a bold blue
 * "TV" label centred over it.
 */
package app.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.jalrobex.labi.cast.receiver.R;

public final class TvLogoView extends View {
    public final Paint textPaint;
    public final Paint logoPaint;
    public final Bitmap logoBitmap;
    public final Rect srcRect;
    public final RectF dstRect;

    public TvLogoView(Context context) {
        super(context);
        // Flag 1 is ANTI_ALIAS_FLAG; 3 adds FILTER_BITMAP_FLAG for smoother bitmap scaling.
        this.textPaint = new Paint(1);
        this.logoPaint = new Paint(3);
        this.srcRect = new Rect();
        this.dstRect = new RectF();
        // decodeResource can return null, which onDraw checks before drawing.
        this.logoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.tv_logo);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A 300 by 200 view gives size 200, left 50 and top 0.
        float size = (float)Math.min(this.getWidth(), this.getHeight());
        float left = ((float)this.getWidth() - size) * 0.5F;
        float top = ((float)this.getHeight() - size) * 0.5F;
        this.dstRect.set(left, top, left + size, top + size);
        if (this.logoBitmap != null) {
            this.srcRect.set(0, 0, this.logoBitmap.getWidth(), this.logoBitmap.getHeight());
            canvas.drawBitmap(this.logoBitmap, this.srcRect, this.dstRect, this.logoPaint);
        }
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // The text is 34% of the square's side.
        this.textPaint.setTextSize(0.34F * size);
        this.textPaint.setColor(0xFF1397D8);
        Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
        float centerX = (float)this.getWidth() * 0.5F;
        float baseline = top + size * 0.45F;
        // Subtracting half of ascent plus descent centres the glyphs on a point 45% down the
        // square, e.g. for size 200 that point is top plus 90.
        canvas.drawText("TV", centerX, baseline - (metrics.ascent + metrics.descent) * 0.5F, this.textPaint);
    }
}
