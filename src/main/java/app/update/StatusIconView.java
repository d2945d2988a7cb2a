/*
 * Draws one small line icon, picked by the integer iconType, over a soft radial glow inside the
 * largest centred square that fits the view. onDraw prepares the shared paint each frame, first as
 * a glow fill and then as a rounded stroke, and passes the square's size to one helper, which
 * places every shape as fractions of that size so the icon scales with the view. Colours come from
 * theme.dark and highlighted; every helper reuses the bounds rect and path.
 */
package app.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class StatusIconView extends View {
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, smoothing strokes and the glow edge.
     */
    public final Paint paint = new Paint(1);
    public final RectF bounds = new RectF();
    public final Path path = new Path();
    public final int iconType;
    /**
     * onDraw reads theme and highlighted on every draw; as plain fields, changing them does not
     * redraw the view, so an invalidate is needed.
     */
    public Theme theme = Theme.standard();
    public boolean highlighted;

    public StatusIconView(Context context, int iconType) {
        super(context);
        this.iconType = iconType;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Example: a 120 by 80 view gives size 80 and a shift of 20 px right and 0 down, centring
        // the square.
        float size = Math.min(getWidth(), getHeight());
        canvas.save();
        canvas.translate((getWidth() - size) * 0.5F, (getHeight() - size) * 0.5F);
        // Soft radial glow behind the icon.
        paint.setStyle(Paint.Style.FILL);
        // The gradient is centred slightly below the middle with a radius of 0.58 of size and
        // fades to transparent; only the dark theme brightens when highlighted, light themes use
        // one warm tint.
        paint.setShader(new RadialGradient(
                size * 0.5F,
                size * 0.58F,
                size * 0.58F,
                theme.dark ? (highlighted ? 0x7A238DFF : 0x2E6CB8FF) : 0x24D58A62,
                0x00000000,
                Shader.TileMode.CLAMP));
        bounds.set(0F, 0F, size, size);
        canvas.drawOval(bounds, paint);
        // The shader must be cleared before stroking, or every icon line would be painted with the
        // fading gradient instead of the solid colour.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Width scales with the icon but never drops below 2 px: size 24 gives 1.32, raised to 2,
        // while size 80 gives 4.4.
        paint.setStrokeWidth(Math.max(2F, size * 0.055F));
        paint.setColor(theme.dark ? (highlighted ? Color.WHITE : 0xFFE5F2FF) : 0xFF263752);

        // Types 3 and 9 share one frame, as do 2 and 8; type 10 adds a line across the frame's
        // upper part; any value not listed, such as 0 or 4, gets the image frame.
        if (iconType == 1) {
            drawGrid(canvas, size);
        } else if (iconType == 7) {
            drawChecklist(canvas, size);
        } else if (iconType == 3 || iconType == 9) {
            drawIconFrame(canvas, size);
        } else if (iconType == 2 || iconType == 8) {
            drawTvInfo(canvas, size);
        } else if (iconType == 5) {
            drawPlayVideo(canvas, size);
        } else if (iconType == 6) {
            drawMusicNote(canvas, size);
        } else if (iconType == 12) {
            drawScanFrame(canvas, size);
        } else if (iconType == 13) {
            drawGlobe(canvas, size);
        } else if (iconType == 14) {
            drawShieldCheck(canvas, size);
        } else if (iconType == 15) {
            drawCamera(canvas, size);
        } else if (iconType == 16) {
            drawAirPlayTv(canvas, size);
        } else if (iconType == 10) {
            drawIconFrame(canvas, size);
            canvas.drawLine(size * 0.24F, size * 0.34F, size * 0.76F, size * 0.34F, paint);
        } else if (iconType == 11) {
            drawMonitor(canvas, size);
        } else {
            drawImageFrame(canvas, size);
        }
        canvas.restore();
    }

    private void drawTvInfo(Canvas canvas, float size) {
        bounds.set(size * 0.30F, size * 0.10F, size * 0.70F, size * 0.86F);
        canvas.drawRoundRect(bounds, size * 0.08F, size * 0.08F, paint);
        canvas.drawLine(size * 0.43F, size * 0.18F, size * 0.57F, size * 0.18F, paint);
        // With the round cap set in onDraw, the point shows as a dot one stroke width across.
        canvas.drawPoint(size * 0.5F, size * 0.78F, paint);
    }

    private void drawPlayVideo(Canvas canvas, float size) {
        bounds.set(size * 0.18F, size * 0.18F, size * 0.82F, size * 0.82F);
        canvas.drawRoundRect(bounds, size * 0.08F, size * 0.08F, paint);
        path.reset();
        path.moveTo(size * 0.44F, size * 0.36F);
        path.lineTo(size * 0.44F, size * 0.64F);
        path.lineTo(size * 0.66F, size * 0.5F);
        // Closing joins the last point back to the first, giving a triangle outline because the
        // paint is stroking.
        path.close();
        canvas.drawPath(path, paint);
    }

    private void drawMusicNote(Canvas canvas, float size) {
        canvas.drawLine(size * 0.62F, size * 0.18F, size * 0.62F, size * 0.66F, paint);
        canvas.drawLine(size * 0.62F, size * 0.18F, size * 0.82F, size * 0.26F, paint);
        canvas.drawCircle(size * 0.44F, size * 0.70F, size * 0.10F, paint);
    }

    private void drawChecklist(Canvas canvas, float size) {
        bounds.set(size * 0.22F, size * 0.14F, size * 0.74F, size * 0.86F);
        canvas.drawRoundRect(bounds, size * 0.04F, size * 0.04F, paint);
        canvas.drawLine(size * 0.34F, size * 0.45F, size * 0.62F, size * 0.45F, paint);
        canvas.drawLine(size * 0.34F, size * 0.58F, size * 0.62F, size * 0.58F, paint);
    }

    private void drawAirPlayTv(Canvas canvas, float size) {
        bounds.set(size * 0.12F, size * 0.20F, size * 0.88F, size * 0.66F);
        canvas.drawRoundRect(bounds, size * 0.04F, size * 0.04F, paint);
        path.reset();
        path.moveTo(size * 0.50F, size * 0.59F);
        path.lineTo(size * 0.69F, size * 0.84F);
        path.lineTo(size * 0.31F, size * 0.84F);
        path.close();
        // The base triangle, whose apex at 0.59 overlaps the screen bottom at 0.66, is filled;
        // onDraw resets the style each frame, so fill does not carry into the next draw.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    private void drawImageFrame(Canvas canvas, float size) {
        bounds.set(size * 0.14F, size * 0.18F, size * 0.86F, size * 0.78F);
        canvas.drawRoundRect(bounds, size * 0.05F, size * 0.05F, paint);
        canvas.drawCircle(size * 0.34F, size * 0.36F, size * 0.06F, paint);
        // The landscape is an open polyline without close(), so only its four segments are
        // stroked.
        path.reset();
        path.moveTo(size * 0.22F, size * 0.70F);
        path.lineTo(size * 0.44F, size * 0.5F);
        path.lineTo(size * 0.56F, size * 0.62F);
        path.lineTo(size * 0.70F, size * 0.46F);
        path.lineTo(size * 0.82F, size * 0.70F);
        canvas.drawPath(path, paint);
    }

    // Two by two grid of rounded squares, centred in the icon.
    private void drawGrid(Canvas canvas, float size) {
        float cell = size * 0.28F;
        float gap = size * 0.1F;
        // Example for size 100: cell 28, gap 10, offset (100 - 56 - 10) / 2 = 17, so cells span 17
        // to 45 and 55 to 83, leaving equal 17 px margins.
        float offset = (size - 2F * cell - gap) * 0.5F;
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 2; column++) {
                float step = cell + gap;
                float left = column * step + offset;
                float top = row * step + offset;
                bounds.set(left, top, left + cell, top + cell);
                canvas.drawRoundRect(bounds, size * 0.05F, size * 0.05F, paint);
            }
        }
    }

    private void drawCamera(Canvas canvas, float size) {
        bounds.set(size * 0.18F, size * 0.30F, size * 0.82F, size * 0.76F);
        canvas.drawRoundRect(bounds, size * 0.08F, size * 0.08F, paint);
        bounds.set(size * 0.30F, size * 0.18F, size * 0.56F, size * 0.34F);
        canvas.drawRoundRect(bounds, size * 0.04F, size * 0.04F, paint);
        canvas.drawCircle(size * 0.50F, size * 0.53F, size * 0.12F, paint);
        canvas.drawCircle(size * 0.68F, size * 0.40F, size * 0.035F, paint);
    }

    // Four corner brackets with a horizontal line through the middle.
    private void drawScanFrame(Canvas canvas, float size) {
        float near = size * 0.18F;
        float far = size * 0.82F;
        // Each bracket arm runs near units inward from its corner; for size 100, near 18 and far
        // 82 give arms from 18 to 36 and from 82 back to 64.
        float nearArm = near + near;
        float farArm = far - near;
        canvas.drawLine(near, near, nearArm, near, paint);
        canvas.drawLine(near, near, near, nearArm, paint);
        canvas.drawLine(far, near, farArm, near, paint);
        canvas.drawLine(far, near, far, nearArm, paint);
        canvas.drawLine(near, far, nearArm, far, paint);
        canvas.drawLine(near, far, near, farArm, paint);
        canvas.drawLine(far, far, farArm, far, paint);
        canvas.drawLine(far, far, far, farArm, paint);
        canvas.drawLine(size * 0.3F, size * 0.5F, size * 0.7F, size * 0.5F, paint);
    }

    private void drawGlobe(Canvas canvas, float size) {
        float near = size * 0.16F;
        float far = size * 0.84F;
        bounds.set(near, near, far, far);
        canvas.drawOval(bounds, paint);
        // The equator stops 0.02 inside the outer circle on each side, and the second oval, 0.4 of
        // size wide, forms the meridians.
        canvas.drawLine(size * 0.18F, size * 0.5F, size * 0.82F, size * 0.5F, paint);
        bounds.set(size * 0.3F, near, size * 0.7F, far);
        canvas.drawOval(bounds, paint);
    }

    private void drawShieldCheck(Canvas canvas, float size) {
        path.reset();
        path.moveTo(size * 0.50F, size * 0.12F);
        path.lineTo(size * 0.82F, size * 0.24F);
        path.lineTo(size * 0.76F, size * 0.70F);
        path.lineTo(size * 0.50F, size * 0.88F);
        path.lineTo(size * 0.24F, size * 0.70F);
        path.lineTo(size * 0.18F, size * 0.24F);
        path.close();
        canvas.drawPath(path, paint);
        // The check mark is a second open path drawn after a reset, so it is not joined to the
        // shield outline.
        path.reset();
        path.moveTo(size * 0.36F, size * 0.52F);
        path.lineTo(size * 0.46F, size * 0.62F);
        path.lineTo(size * 0.66F, size * 0.40F);
        canvas.drawPath(path, paint);
    }

    private void drawMonitor(Canvas canvas, float size) {
        bounds.set(size * 0.18F, size * 0.34F, size * 0.82F, size * 0.84F);
        canvas.drawRoundRect(bounds, size * 0.08F, size * 0.08F, paint);
        bounds.set(size * 0.36F, size * 0.2F, size * 0.64F, size * 0.44F);
        // Starting at 180 degrees and sweeping 180 draws the upper half of the small oval, an arch
        // above the body that begins at 0.34.
        canvas.drawArc(bounds, 180F, 180F, false, paint);
        path.reset();
        path.moveTo(size * 0.38F, size * 0.56F);
        path.lineTo(size * 0.48F, size * 0.66F);
        path.lineTo(size * 0.64F, size * 0.48F);
        canvas.drawPath(path, paint);
    }

    /**
     * Public, unlike the other helpers; types 3, 9 and 10 use it for a screen rectangle with a
     * short stand line and a base line.
     */
    public final void drawIconFrame(Canvas canvas, float size) {
        bounds.set(size * 0.12F, size * 0.20F, size * 0.88F, size * 0.66F);
        canvas.drawRoundRect(bounds, size * 0.04F, size * 0.04F, paint);
        canvas.drawLine(size * 0.45F, size * 0.66F, size * 0.55F, size * 0.80F, paint);
        canvas.drawLine(size * 0.28F, size * 0.82F, size * 0.72F, size * 0.82F, paint);
    }
}
