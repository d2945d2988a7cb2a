/*
 * Paints a layered backdrop whose look depends on the current Theme. buildPaths builds gradients
 * and paths in pixel coordinates on every size change and on every setTokens call, and onDraw then
 * replays them. A light theme gets a diagonal gradient fill, a radial glow shape and, on capable
 * devices, three translucent wave bands. A dark theme relies on a drawable background plus a
 * vignette, a starfield, a glow, light streaks, halos, a perspective grid and fog. The lowEnd flag
 * is fixed at construction and trims detail in several layers.
 */
package app.update;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

/** 可预算静态绘制的背景层。 */
public final class BackgroundView extends View {
    private final RectF full = new RectF();
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path basePath = new Path();
    public final Path[] wavePaths = new Path[] { new Path(), new Path(), new Path() };
    public final Path[] strokePaths = new Path[] {
            new Path(), new Path(), new Path(), new Path(), new Path(), new Path()
    };
    /**
     * True on API 19 and below, or when ActivityManager reports a low-RAM device. It drops the
     * waves, the stars, the second vignette layer and the smallest orb halo, and it uses fewer
     * streaks and fewer grid lines.
     */
    public final boolean lowEnd;
    /**
     * Never null after setTokens, which swaps a null theme for the default one; its dark flag
     * picks every light or dark branch in drawing.
     */
    public Theme tokens = Theme.defaultTheme();

    public BackgroundView(MainActivity activity) {
        super(activity);
        setWillNotDraw(false);
        boolean low = Build.VERSION.SDK_INT <= 19;
        if (!low) {
            Object manager = activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager instanceof ActivityManager) {
                low = ((ActivityManager) manager).isLowRamDevice();
            }
        }
        lowEnd = low;
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 22) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        // Only the styles are fixed here; colors and shaders depend on the size and the theme, so
        // buildPaths sets them.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        wavePaint.setStyle(Paint.Style.FILL);
        glowPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Shader and path coordinates are absolute pixels, so every new size needs them rebuilt.
        buildPaths(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // In a dark theme the rectangle, the glow path and the waves are skipped, and the
        // background drawable set in setTokens shows through instead.
        if (!tokens.dark) {
            canvas.drawRect(0, 0, width, height, backgroundPaint);
        }
        // Each dark-only layer below returns at once for a light theme. Drawing runs back to
        // front, so the fog covers everything else.
        drawVignette(canvas, width, height);
        drawStarfield(canvas, width, height);
        if (!tokens.dark) {
            canvas.drawPath(basePath, glowPaint);
            if (!lowEnd) {
                for (Path path : wavePaths) canvas.drawPath(path, wavePaint);
            }
        }
        drawTopGlow(canvas, width, height);
        drawStrokes(canvas, width, height);
        drawOrbs(canvas, width, height);
        drawHorizon(canvas, width, height);
        drawBottomFog(canvas, width, height);
    }

    /**
     * The drawable background is used only for dark themes. Before first layout getWidth() is 0,
     * so buildPaths returns early and onSizeChanged builds the paths later.
     */
    public void setTokens(Theme colors) {
        tokens = colors == null ? Theme.defaultTheme() : colors;
        if (tokens.dark) setBackgroundResource(R.drawable.page_background);
        else setBackground(null);
        buildPaths(getWidth(), getHeight());
        invalidate();
    }

    public void buildPaths(int width, int height) {
        // A non-positive size leaves nothing to scale gradients against. All coordinates are
        // fractions of w and h, and some lie outside 0..1 so shapes run off the edges; for
        // 1920x1080, basePath starts at (768, 1166.4), below the bottom edge.
        if (width <= 0 || height <= 0) return;
        float w = width;
        float h = height;
        backgroundPaint.setShader(new LinearGradient(0, 0, w, h,
                tokens.gradientStart, tokens.gradientEnd, Shader.TileMode.CLAMP));
        glowPaint.setShader(new RadialGradient(w * 0.80f, h * 0.70f, w * 0.58f,
                tokens.glowColor, 0x00000000, Shader.TileMode.CLAMP));
        wavePaint.setShader(new LinearGradient(w * 0.50f, h, w, h * 0.18f,
                tokens.dark ? 0x180078FF : 0x12FFD9C8, 0x00000000, Shader.TileMode.CLAMP));
        strokePaint.setColor(tokens.strokeColor);
        // drawStrokes overwrites this width with getWidth()/980 before every draw, so that is the
        // width the streaks are drawn with.
        strokePaint.setStrokeWidth(lowEnd ? 1.0f : Math.max(1f, w / 1150f));
        basePath.reset();
        basePath.moveTo(w * 0.40f, h * 1.08f);
        basePath.cubicTo(w * 0.62f, h * 0.78f, w * 0.88f, h * 0.74f, w * 1.04f, -h * 0.02f);
        basePath.lineTo(w * 1.10f, h * 1.10f);
        basePath.close();

        // Each wave band is closed: a curve out toward the upper right, a short line, then a curve
        // back, which gives three adjacent ribbons rising to the right.
        for (Path path : wavePaths) path.reset();
        wavePaths[0].moveTo(w * 0.38f, h * 1.08f);
        wavePaths[0].cubicTo(w * 0.58f, h * 0.84f, w * 0.82f, h * 0.72f, w * 1.03f, h * 0.04f);
        wavePaths[0].lineTo(w * 1.06f, h * 0.20f);
        wavePaths[0].cubicTo(w * 0.86f, h * 0.78f, w * 0.62f, h * 0.88f, w * 0.48f, h * 1.12f);
        wavePaths[0].close();
        wavePaths[1].moveTo(w * 0.47f, h * 1.12f);
        wavePaths[1].cubicTo(w * 0.64f, h * 0.82f, w * 0.86f, h * 0.69f, w * 1.06f, h * 0.24f);
        wavePaths[1].lineTo(w * 1.10f, h * 0.40f);
        wavePaths[1].cubicTo(w * 0.88f, h * 0.78f, w * 0.68f, h * 0.92f, w * 0.58f, h * 1.18f);
        wavePaths[1].close();
        wavePaths[2].moveTo(w * 0.58f, h * 1.18f);
        wavePaths[2].cubicTo(w * 0.72f, h * 0.88f, w * 0.91f, h * 0.76f, w * 1.10f, h * 0.52f);
        wavePaths[2].lineTo(w * 1.12f, h * 0.72f);
        wavePaths[2].cubicTo(w * 0.95f, h * 0.88f, w * 0.82f, h * 1.02f, w * 0.70f, h * 1.20f);
        wavePaths[2].close();

        // The six streaks start at x = 0.80w, 0.82w and so on up to 0.90w, just below 0.58h, and
        // bend up past the top or right edge. On low-end devices drawStrokes uses only the first
        // three.
        for (Path path : strokePaths) path.reset();
        float top = h * 0.58f;
        strokePaths[0].moveTo(w * 0.82f - w * 0.02f, top + h * 0.02f);
        strokePaths[0].cubicTo(w * 0.84f, h * 0.48f, w * 0.78f, h * 0.20f, w * 0.86f, -h * 0.08f);
        strokePaths[1].moveTo(w * 0.82f, top + h * 0.02f);
        strokePaths[1].cubicTo(w * 0.87f, h * 0.49f, w * 0.86f, h * 0.27f, w * 0.94f, -h * 0.06f);
        strokePaths[2].moveTo(w * 0.02f + w * 0.82f, top + h * 0.02f);
        strokePaths[2].cubicTo(w * 0.91f, h * 0.51f, w * 0.92f, h * 0.34f, w * 1.02f, h * 0.08f);
        strokePaths[3].moveTo(w * 0.04f + w * 0.82f, top + h * 0.02f);
        strokePaths[3].cubicTo(w * 0.94f, h * 0.55f, w * 0.99f, h * 0.44f, w * 1.10f, h * 0.25f);
        strokePaths[4].moveTo(w * 0.06f + w * 0.82f, top + h * 0.03f);
        strokePaths[4].cubicTo(w * 0.98f, h * 0.60f, w * 1.03f, h * 0.54f, w * 1.14f, h * 0.44f);
        strokePaths[5].moveTo(w * 0.08f + w * 0.82f, top + h * 0.04f);
        strokePaths[5].cubicTo(w * 1.02f, h * 0.66f, w * 1.07f, h * 0.65f, w * 1.16f, h * 0.62f);
    }

    /**
     * Lays a gradient anchored on the left over the left 70% of the width, clamped beyond that,
     * then on capable devices a second one rising toward the right edge. The shared haloPaint
     * shader is cleared afterwards so that later layers do not inherit it.
     */
    private void drawVignette(Canvas canvas, int width, int height) {
        if (width <= 0 || height <= 0 || !tokens.dark) return;
        haloPaint.setStyle(Paint.Style.FILL);
        haloPaint.setShader(new LinearGradient(0, 0, width * 0.70f, 0,
                new int[] { 0x30000109, 0x10000109, 0x00000109 },
                new float[] { 0f, 0.58f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, haloPaint);
        if (!lowEnd) {
            haloPaint.setShader(new LinearGradient(width * 0.40f, 0, width, 0,
                    new int[] { 0x00005CE8, 0x0E005CE8, 0x240069F0 },
                    new float[] { 0f, 0.62f, 1f }, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, haloPaint);
        }
        haloPaint.setShader(null);
    }

    /**
     * Places 42 dots by fixed arithmetic rather than by randomness, so they keep still between
     * frames. For i = 1: sx = 128, sy = 142, radius = 1.85 and alpha = 49, which puts the dot at x
     * = 0.594w and y = 0.194h. x stays in 0.54w..0.96w, y in 0.12h..0.64h, radius in 0.8..2.0 and
     * alpha in 36..85.
     */
    private void drawStarfield(Canvas canvas, int width, int height) {
        if (width <= 0 || height <= 0 || !tokens.dark || lowEnd) return;
        dotPaint.setShader(null);
        for (int i = 0; i < 42; i++) {
            int sx = (i * 97 + 31) % 1000;
            int sy = (i * 53 + 89) % 1000;
            float radius = 0.8f + ((i * 7) % 9) * 0.15f;
            int alpha = 36 + ((i * 13) % 50);
            // The alpha byte is shifted into the top of the ARGB int and OR-ed with a fixed RGB
            // value.
            dotPaint.setColor(alpha << 24 | 0x78B8FF);
            canvas.drawCircle(width * (0.54f + sx / 1000f * 0.42f),
                    height * (0.12f + sy / 1000f * 0.52f), radius, dotPaint);
        }
    }

    private void drawTopGlow(Canvas canvas, int width, int height) {
        // A full-height vertical gradient, fully transparent above 55% of the height and deepening
        // toward the bottom, followed by a flattened halo centered at (0.82w, 0.76h).
        if (width <= 0 || height <= 0 || !tokens.dark) return;
        haloPaint.setStyle(Paint.Style.FILL);
        haloPaint.setShader(new LinearGradient(0, 0, 0, height,
                new int[] { 0x00000620, 0x00000620, 0x1200103A, 0x30001242, 0x8A00030E },
                new float[] { 0f, 0.55f, 0.70f, 0.86f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, haloPaint);

        float centerX = width * 0.82f;
        float centerY = height * 0.1f + height * 0.66f;
        drawHalo(canvas, centerX, centerY, width * (lowEnd ? 0.28f : 0.44f), 0.20f,
                0x140078FF, 0x00001460);
        haloPaint.setShader(null);
    }

    /**
     * Scaling the canvas by scaleY around the center squashes the circle into an ellipse with
     * radius radius across and radius*scaleY down, and restoreToCount undoes only this scale. It
     * replaces haloPaint's shader and leaves it set, so callers clear it afterwards.
     */
    public void drawHalo(Canvas canvas, float centerX, float centerY, float radius,
                          float scaleY, int centerColor, int edgeColor) {
        haloPaint.setShader(new RadialGradient(centerX, centerY, radius,
                centerColor, edgeColor, Shader.TileMode.CLAMP));
        int save = canvas.save();
        canvas.scale(1f, scaleY, centerX, centerY);
        canvas.drawCircle(centerX, centerY, radius, haloPaint);
        canvas.restoreToCount(save);
    }

    private void drawStrokes(Canvas canvas, int width, int height) {
        if (!tokens.dark) return;
        int count = lowEnd ? 3 : strokePaths.length;
        strokePaint.setStrokeWidth(lowEnd ? 1.0f : Math.max(1f, getWidth() / 980f));
        // setAlpha changes the alpha of the color set in buildPaths. It is put back to 255
        // afterwards so the paint is opaque again the next time it is used.
        strokePaint.setAlpha(lowEnd ? 22 : 42);
        for (int i = 0; i < count; i++) {
            canvas.drawPath(strokePaths[i], strokePaint);
        }
        strokePaint.setAlpha(255);
    }


    /**
     * Three nested halos around (0.82w, 0.58h), each smaller and flatter than the one before, with
     * the smaller two sitting slightly below the center. The innermost is skipped on low-end
     * devices.
     */
    private void drawOrbs(Canvas canvas, int width, int height) {
        if (width <= 0 || height <= 0 || !tokens.dark) return;
        float centerX = width * 0.82f;
        float centerY = height * 0.58f;
        haloPaint.setStyle(Paint.Style.FILL);
        drawHalo(canvas, centerX, centerY, width * (lowEnd ? 0.24f : 0.36f), 0.20f,
                0x160078FF, 0x00001460);
        drawHalo(canvas, centerX, centerY + height * 0.04f, width * (lowEnd ? 0.14f : 0.22f), 0.14f,
                0x2200A8FF, 0x000078FF);
        if (!lowEnd) {
            drawHalo(canvas, centerX, centerY + height * 0.03f, width * 0.075f, 0.08f,
                    0x34E8FFFF, 0x0000A8FF);
        }
        haloPaint.setShader(null);
    }

    /**
     * Draws a perspective floor below the horizon at 0.66h, clipped to start 2 px under it.
     * Horizontal lines begin at i = 2 and are spaced by the square of i/(n+1), so they crowd near
     * the horizon; with n = 18 the last line sits at 0.864 of the fade height, with a mid-stop
     * alpha of 64 and a width of 1.2.
     */
    private void drawHorizon(Canvas canvas, int width, int height) {
        if (width <= 0 || height <= 0 || !tokens.dark) return;
        float horizon = height * 0.66f;
        float convergeX = width * 0.82f;
        float fade = height - horizon;
        int save = canvas.save();
        canvas.clipRect(0, horizon + 2, width, height);
        int horizontal = lowEnd ? 8 : 18;
        for (int i = 2; i <= horizontal; i++) {
            float ratio = i / (float) (horizontal + 1);
            float y = (0.94f * ratio * ratio + 0.02f) * fade + horizon;
            gridPaint.setShader(new LinearGradient(0, y, width, y,
                    new int[] { 0x00006DFF, (int) (8 + ratio * 60) << 24 | 0x1F7DF4, 0x07006DFF },
                    new float[] { 0f, 0.72f, 1f }, Shader.TileMode.CLAMP));
            gridPaint.setStrokeWidth(i == horizontal ? 1.2f : 1f);
            canvas.drawLine(0, y, width, y, gridPaint);
        }
        gridPaint.setShader(null);
        int vertical = lowEnd ? 12 : 22;
        // Lines fan out from evenly spaced bottom points between -0.24w and 1.30w toward one
        // vanishing point at (0.82w, horizon + 0.015h). Alpha peaks at 52 for t = 0.66 and falls
        // to 8 once |t - 0.66| reaches about 0.59; t = 0 gives 8 and t = 1 gives 26.
        for (int i = 0; i <= vertical; i++) {
            float t = i / (float) vertical;
            float startX = -width * 0.24f + 1.54f * width * t;
            int alpha = (int) (8 + 44 * (1f - Math.min(1f, Math.abs(t - 0.66f) * 1.7f)));
            gridPaint.setColor(alpha << 24 | 0x187DF4);
            gridPaint.setStrokeWidth(1f);
            canvas.drawLine(startX, height, convergeX, horizon + height * 0.015f, gridPaint);
        }
        canvas.restoreToCount(save);
    }

    private void drawBottomFog(Canvas canvas, int width, int height) {
        // Transparent down to 70% of the span that starts at 0.38h, which is about 0.81h, then
        // darkening toward the bottom edge.
        if (width <= 0 || height <= 0 || !tokens.dark) return;
        haloPaint.setStyle(Paint.Style.FILL);
        haloPaint.setShader(new LinearGradient(0, height * 0.38f, 0, height,
                new int[] { 0x00000000, 0x00000000, 0x56000108 },
                new float[] { 0f, 0.70f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, haloPaint);
        haloPaint.setShader(null);
    }
}
