/*
 * A FrameLayout that paints its own rounded panel behind its children: a theme-dependent diagonal
 * gradient, a radial glow near the upper middle, and a thin border. The theme is read once at
 * construction into a public field and consulted on every draw.
 */
package app.update;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.FrameLayout;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class RingOverlayView extends FrameLayout {

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final float radius;
    public Theme theme;

    public RingOverlayView(MainActivity overlay) {
        super(overlay);
        this.theme = Theme.current();
        this.radius = 28.0f;
        // FrameLayout skips onDraw by default, so this call is needed for the panel to appear.
        this.setWillNotDraw(false);
        // With clipping off, children may draw outside the layout's bounds.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float f4 = this.getWidth();
        float f2 = this.getHeight();
        this.fillPaint.setStyle(Paint.Style.FILL);
        int n3 = this.theme.dark ? -234215590 : -117441028;
        int n2 = this.theme.dark ? -100530153 : -285741078;
        this.fillPaint.setShader(new LinearGradient(0.0f, 0.0f, f4, f2, n3, n2, Shader.TileMode.CLAMP));
        this.bounds.set(0.5f, 0.5f, f4 - 0.5f, f2 - 0.5f);
        canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.fillPaint);
        // The glow fades from a theme color to fully transparent over a radius of 48% of the
        // width, centered at 48% across and 34% down.
        RadialGradient glow = new RadialGradient(f4 * 0.48f, f2 * 0.34f, f4 * 0.48f, this.theme.dark ? 540774399 : 550865506, 0, Shader.TileMode.CLAMP);
        this.fillPaint.setShader(glow);
        canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.fillPaint);
        this.fillPaint.setShader(null);
        // The stroke straddles its path, so a 1.2 inset keeps the 2-pixel border inside the view.
        this.bounds.set(1.2f, 1.2f, f4 - 1.2f, f2 - 1.2f);
        this.strokePaint.setStrokeWidth(2.0f);
        this.strokePaint.setColor(this.theme.dark ? -928589569 : 1389726306);
        canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.strokePaint);
        super.onDraw(canvas);
    }
}
