/*
 * A square View that draws with Canvas, with no bitmaps. It draws one of three glyphs: a replay
 * arrow when replayMode is set, two rounded pause bars for shape 5, and a triangle with rounded
 * corners for any other shape. Sizes are fractions of the view's width and height, with dp
 * minimums so small views stay readable. setShape redraws only when the value changes, and
 * replayMode is set directly by callers, who must call invalidate themselves.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Small view that draws player buttons without loading bitmaps. */
public final class PlayPauseIcon extends View {
  public final Paint paint = new Paint(1);
  public final Path path = new Path();
  public final RectF bounds = new RectF();
  public int shape = 1;
  public boolean replayMode;

  public PlayPauseIcon(Context context) {
    super(context);
    paint.setColor(-1);
    paint.setStyle(Paint.Style.FILL);
    setContentDescription("播放/暂停");
  }

  /**
   * Rounds to the nearest pixel. For example, 40 dp at density 1.5 gives 60.5, which truncates to
   * 60.
   */
  public final int dp(int value) {
    return (int)
        (value
                * getResources().getDisplayMetrics().density
            + 0.5F);
  }

  /** Point on the edge from (x0, y0) towards (x1, y1), at most radius away; x or y per forX. */
  public static float edgePoint(
      float x0, float x1, float y0, float y1, float radius, boolean forX) {
    float v1 = x1 - x0;
    float v2 = y1 - y0;
    float l = (float) Math.sqrt(v2 * v2 + v1 * v1);

    if (l <= 0.0f) {
      return !forX ? y0 : x0;
    }
    // The offset is capped at 45% of the edge, so the rounding at both ends of an edge cannot
    // overlap. For example, from (0,0) to (10,0) with radius 6, d = min(6, 4.5) / 10 = 0.45, which
    // gives x = 4.5. A zero-length edge returns the start point.
    float d = Math.min(radius, 0.45f * l) / l;

    return forX ? v1 * d + x0 : v2 * d + y0;
  }

  public final void setShape(int value) {
    // 0 is stored as 1, so the default and 0 draw the same triangle.
    int safeValue = value == 0 ? 1 : value;
    if (shape != safeValue) {
      shape = safeValue;
      invalidate();
    }
  }

  @Override
  public final void onMeasure(int wSpec, int hSpec) {
    int h = View.resolveSize(dp(40), wSpec);
    int dim = View.resolveSize(dp(40), hSpec);
    // The view is always square. Its preferred side is 40 dp, and the smaller resolved side wins.
    int size = Math.min(h, dim);
    setMeasuredDimension(size, size);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    boolean replay = replayMode;
    Path path = this.path;
    RectF bounds = this.bounds;
    Paint paint1 = this.paint;
    if (replay) {
      float w = getWidth();
      float h = getHeight();
      float stroke = Math.max(dp(3), 0.11f * w);
      paint1.setStyle(Paint.Style.STROKE);
      paint1.setStrokeWidth(stroke);
      paint1.setStrokeCap(Paint.Cap.ROUND);
      float top = 0.2f * h;
      bounds.set(0.2f * w, top, 0.8f * w, 0.8f * h);
      canvas.drawArc(bounds, -62f, 286f, false, paint1);
      // The style goes back to FILL before the arrowhead is drawn, which leaves the shared paint
      // ready for the filled branches on later draws. The stroke width and cap stay set.
      paint1.setStyle(Paint.Style.FILL);
      path.reset();
      path.moveTo(0.22f * w, 0.18f * h);
      path.lineTo(0.48f * w, top);
      path.lineTo(0.3f * w, 0.4f * h);
      path.close();
      canvas.drawPath(path, paint1);
      return;
    }

    if (shape == 5) {
      float w = getWidth();
      float h = getHeight();
      float barWidth = Math.max(dp(6), 0.18f * w);
      float gap = Math.max(dp(5), 0.14f * w);
      float top = 0.22f * h;
      float bottom = 0.78f * h;
      float total = barWidth * 2f;
      // The bar pair is centred horizontally. For example, if w is 60 at density 1, barWidth is
      // max(6, 10.8) = 10.8, gap is max(5, 8.4) = 8.4, and left is (60 - 21.6 - 8.4) / 2 = 15.
      float left = (w - total - gap) / 2f;
      float corner = barWidth / 2f;

      bounds.set(left, top, barWidth + left, bottom);
      canvas.drawRoundRect(bounds, corner, corner, paint1);
      bounds.set(left + barWidth + gap, top, left + total + gap, bottom);
      canvas.drawRoundRect(bounds, corner, corner, paint1);
    } else {
      float w = getWidth();
      float h = getHeight();
      float left = 0.34f * w;
      float right = 0.74f * w;
      float top = 0.24f * h;
      float bottom = 0.76f * h;
      float corner = Math.max(2f, 0.085f * w);
      path.reset();
      float[] hs = {left, right, left};
      float[] vs = {top, h * 0.5f, bottom};
      for (int i = 0; i < 3; i++) {
        // For vertex i, p is the previous vertex and n is the next, cyclically, so i = 0 pairs
        // with 2 and 1.
        int p = (i + 2) % 3;
        int n = (i + 1) % 3;
        float sx = edgePoint(hs[i], hs[p], vs[i], vs[p], corner, true);
        float sy = edgePoint(hs[i], hs[p], vs[i], vs[p], corner, false);
        float ex = edgePoint(hs[i], hs[n], vs[i], vs[n], corner, true);
        float ey = edgePoint(hs[i], hs[n], vs[i], vs[n], corner, false);
        if (i == 0) {
          path.moveTo(sx, sy);
        } else {
          path.lineTo(sx, sy);
        }
        // At each vertex the path runs straight to a point on the edge from the previous vertex.
        // It then curves through the vertex as a control point to a point on the edge toward the
        // next vertex, which rounds that corner.
        path.quadTo(hs[i], vs[i], ex, ey);
      }
      path.close();
      canvas.drawPath(path, paint1);
    }
  }
}
