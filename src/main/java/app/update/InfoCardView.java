/*
 * Paints a card with a gradient rounded background, an icon of two arcs over a dot, a fixed
 * caption and a bold title. The constructor settles the title once. onDraw redraws everything from
 * the current size, reusing two Paint objects and one bounds rectangle, so each step resets the
 * style, shader, color or size it needs.
 */
package app.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

public final class InfoCardView extends View {

    public final String title;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    /**
     * The title is trimmed, and a null or whitespace-only argument yields the built-in label, so
     * the title field is never empty.
     */
    public InfoCardView(Context rawTitle, String s2) {
        super(rawTitle);
        new Path();
        String string2;
        if (s2 == null) {
            string2 = "";
        } else {
            string2 = s2.trim();
        }
        if (string2.length() == 0) {
            string2 = "\u540c\u4e00\u5c40\u57df\u7f51";
        }
        this.title = string2;
        // Stroke style, cap and join are fixed here; onDraw only changes the stroke width and
        // color.
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float f2 = this.getWidth();
        float f3 = this.getHeight();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setShader(new LinearGradient(0.0f, 0.0f, f2, f3, 572286422, 235014424, Shader.TileMode.CLAMP));
        this.bounds.set(1.0f, 1.0f, f2 - 1.0f, f3 - 1.0f);
        canvas.drawRoundRect(this.bounds, 18.0f, 18.0f, this.fillPaint);
        // fillPaint is reused, so the shader must be cleared; a leftover gradient would override
        // the solid colors set for the dot and the text.
        this.fillPaint.setShader(null);
        // The icon is anchored at 52% of the height. Both ovals and the dot are centered at x =
        // 52, and each arc sweeps 100 degrees from 220, drawing only the upper part of its oval.
        f3 *= 0.52f;
        this.strokePaint.setStrokeWidth(6.0f);
        this.strokePaint.setColor(-10899457);
        this.bounds.set(22.0f, f3 - 21.6f, 82.0f, f3 + 30.599998f);
        canvas.drawArc(this.bounds, 220.0f, 100.0f, false, this.strokePaint);
        this.bounds.set(34.6f, f3 - 9.0f, 69.4f, f3 + 23.4f);
        canvas.drawArc(this.bounds, 220.0f, 100.0f, false, this.strokePaint);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(-30174);
        canvas.drawCircle(52.0f, f3 + 12.599999f, 7.0f, this.fillPaint);
        this.fillPaint.setShader(null);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setTextAlign(Paint.Align.LEFT);
        this.fillPaint.setTypeface(Typeface.DEFAULT);
        this.fillPaint.setColor(-1193481217);
        this.fillPaint.setTextSize(20.0f);
        canvas.drawText("\u7535\u89c6\u7f51\u7edc", 98.0f, 40.0f, this.fillPaint);
        this.fillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.fillPaint.setColor(-1);
        this.fillPaint.setTextSize(28.0f);
        // This is the room for the title: it starts at x = 98 and keeps a 20-pixel right margin,
        // so a 400-pixel-wide card gives 282 pixels.
        float f4 = f2 - 118.0f;
        String string2 = this.title;
        String string3;
        int i2;
        if (string2 != null && string2.length() != 0) {
            string3 = string2;
        } else {
            string3 = "\u540c\u4e00\u5c40\u57df\u7f51";
        }
        string2 = string3;
        // The font shrinks one pixel at a time from 28 but never below 20; text still too wide at
        // 20 is truncated below.
        while (this.fillPaint.getTextSize() > 20.0f && this.fillPaint.measureText(string2) > f4) {
            this.fillPaint.setTextSize(this.fillPaint.getTextSize() - 1.0f);
        }
        if (this.fillPaint.measureText(string2) <= f4) {
            string3 = string2;
        } else {
            // Finds the longest prefix that fits with "..." appended, scanning down from the full
            // length; if not even one character fits, only "..." is drawn.
            for (i2 = string2.length(); i2 > 0; --i2) {
                float f5 = this.fillPaint.measureText(string2.substring(0, i2) + "...");
                f3 = f4;
                if (f5 <= f3) break;
            }
            string3 = i2 <= 0 ? "..." : string2.substring(0, i2) + "...";
        }
        canvas.drawText(string3, 98.0f, 76.0f, this.fillPaint);
    }
}
