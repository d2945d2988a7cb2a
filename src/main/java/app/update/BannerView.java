/*
 * Paints a full-size backdrop made only of gradient fills, choosing one of three drawing recipes
 * from the version passed to the constructor; the Context constructor always uses version 1. Each
 * branch of onDraw reuses the same Paint and RectF for every shape, sets a new shader before each
 * draw and clears it at the end, so the next frame starts with no shader on the paint.
 */
package app.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class BannerView extends View {
    /**
     * Selects the recipe: 0 draws an oval plus a rounded rectangle, 1 a single pill, and any other
     * value a rectangle plus two ovals.
     */
    public final int version;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public BannerView(MainActivity a, int v) {
        super(a);
        this.version = v;
    }

    public BannerView(Context context) {
        super(context);
        this.version = 1;
    }

    @Override
    public final void onDraw(Canvas canvas) {
    switch (version) {
    case 0: {
        float width = getWidth(), height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        // The gradient radius is 0.62 of the width, so for a 1000 px wide view it is centred at
        // (500, height/2) with radius 620, and CLAMP keeps the end colour beyond that radius.
        paint.setShader(new RadialGradient(width * 0.5f, height * 0.5f, width * 0.62f, 0xc6000614, 0x00000614, Shader.TileMode.CLAMP));
        bounds.set(0, 0, width, height);
        canvas.drawOval(bounds, paint);
        paint.setShader(new LinearGradient(0, 0, 0, height, 0x00000614, 0x9a000614, Shader.TileMode.CLAMP));
        // The rectangle is inset 16% from each side and runs from 18% of the height to the bottom;
        // at width 1000 it spans x 160 to 840.
        bounds.set(width * 0.16f, height * 0.18f, width * 0.84f, height);
        canvas.drawRoundRect(bounds, 28f, 28f, paint);
        paint.setShader(null);
        return;
    }
    case 1: {
        bounds.set(0, 0, getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, 0xff48b6ff, 0xff1b78ff, Shader.TileMode.CLAMP));
        // A corner radius of half the height turns the ends into full semicircles; a 60 px tall
        // view gets radius 30.
        canvas.drawRoundRect(bounds, getHeight() * 0.5f, getHeight() * 0.5f, paint);
        paint.setShader(null);
        return;
    }
    default: {
        float width = getWidth(), height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, height, 0x00000614, 0xa8000614, Shader.TileMode.CLAMP));
        bounds.set(0, 0, width, height);
        canvas.drawRect(bounds, paint);
        paint.setShader(new RadialGradient(width * 0.5f, height * 0.54f, width * 0.72f, 0xd4000614, 0x00000614, Shader.TileMode.CLAMP));
        // This oval reaches 4% past each side and down to 112% of the height, so part of it lies
        // outside the view's bounds.
        bounds.set(-width * 0.04f, height * 0.04f, width * 1.04f, height * 1.12f);
        canvas.drawOval(bounds, paint);
        paint.setShader(new RadialGradient(width * 0.5f, height * 0.58f, width * 0.5f, 0x2c147fff, 0x00000000, Shader.TileMode.CLAMP));
        bounds.set(width * 0.1f, height * 0.4f, width * 0.9f, height * 0.94f);
        canvas.drawOval(bounds, paint);
        paint.setShader(null);
        return;
    }
    }
    }
}
