/*
 * Text view that paints a gradient shape behind its own text. The int constructor gives variant 0,
 * bold 24 px digits over an oval, and the String constructor gives variant 1, 18 px text over a
 * pill. onDraw fills the shape first and then lets TextView draw the text on top.
 */
package app.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public final class GradientLabel extends TextView {
    /**
     * 0 draws an oval; every other value draws a pill.
     */
    public final int variant;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public GradientLabel(Context c, String t) {
        super(c);
        variant = 1;
        setText(t);
        setTextColor(0xffffffff);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setWillNotDraw(false);
    }

    public GradientLabel(Context c, int number) {
        super(c);
        variant = 0;
        setText(String.valueOf(number));
        setTextColor(0xffffffff);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.DEFAULT_BOLD);
        setIncludeFontPadding(false);
        setWillNotDraw(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (variant) {
            case 0:
                rect.set(0, 0, getWidth(), getHeight());
                paint.setStyle(Paint.Style.FILL);
                // The gradient runs diagonally from the top-left corner to the bottom-right; in a
                // square view the oval is a circle.
                paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), 0xff0a4dff, 0xff143b8f, Shader.TileMode.CLAMP));
                canvas.drawOval(rect, paint);
                paint.setShader(null);
                // super.onDraw runs after the fill so the text lands above the shape; in the
                // reverse order the fill would cover the text.
                super.onDraw(canvas);
                return;
            default:
                rect.set(0, 0, getWidth(), getHeight());
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), 0xff1b78ff, 0xff0b49d8, Shader.TileMode.CLAMP));
                // A corner radius of half the height rounds the ends fully; for example, a 120x36
                // label gets radius 18.
                canvas.drawRoundRect(rect, getHeight() * 0.5f, getHeight() * 0.5f, paint);
                paint.setShader(null);
                super.onDraw(canvas);
                return;
        }
    }
}
