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

/** The TV logo with the receiver's name beside it, as a cast card shows its target. */
public final class TvLogoView2 extends View {
    public final String name;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Bitmap logo;
    public final Rect src = new Rect();
    public final RectF dst = new RectF();

    public TvLogoView2(Context context, String name) {
        super(context);
        this.name = name == null ? "" : name;
        this.logo = BitmapFactory.decodeResource(getResources(), R.drawable.tv_logo);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float side = height * 0.8f;
        float top = (height - side) * 0.5f;
        dst.set(0f, top, side, top + side);
        if (logo != null) {
            src.set(0, 0, logo.getWidth(), logo.getHeight());
            canvas.drawBitmap(logo, src, dst, paint);
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(height * 0.34f);
        paint.setColor(0xFFE8F1FF);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = height * 0.5f - (metrics.ascent + metrics.descent) * 0.5f;
        String text = name;
        float room = getWidth() - side - height * 0.25f;
        while (text.length() > 1 && paint.measureText(text) > room) text = text.substring(0, text.length() - 1);
        canvas.drawText(text, side + height * 0.25f, baseline, paint);
    }
}
