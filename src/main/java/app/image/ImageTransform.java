/*
 * Immutable scale-and-offset triple that is built from a ViewportConfig and turned into a graphics
 * Matrix.
 */
package app.image;

import android.graphics.Matrix;

import app.capability.ViewportConfig;

public final class ImageTransform {
    public final float scale;
    public final float translateX;
    public final float translateY;

    public ImageTransform(float scale, float translateX, float translateY) {
        // A zero or negative scale becomes 1, so the matrix never collapses the image to nothing.
        this.scale = scale <= 0.0f ? 1.0f : scale;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public static ImageTransform fromState(ViewportConfig state) {
        return new ImageTransform(state.scale, state.offsetX, state.offsetY);
    }

    public Matrix toMatrix() {
        Matrix matrix = new Matrix();
        // Scaling before translating keeps the offset unscaled: with scale 2 and offset (10, 0),
        // the point (5, 0) lands at (20, 0).
        matrix.postScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        return matrix;
    }
}
