// Stand-in for ExoPlayer's com.google.android.exoplayer2.effect.ScaleAndRotateTransformation (ExoPlayer is not served by any registry here):
// only the members this project calls (by reflection, from LegacyMediaUtils), written from its callers.
package com.google.android.exoplayer2.effect;

/** A video effect that scales frames and rotates them by a number of degrees. */
public final class ScaleAndRotateTransformation {

    public final float scaleX;

    public final float scaleY;

    /** Counter-clockwise rotation in degrees. */
    public final float rotationDegrees;

    ScaleAndRotateTransformation(float scaleX, float scaleY, float rotationDegrees) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotationDegrees = rotationDegrees;
    }

    public static final class Builder {

        private float rotationDegrees;

        public Builder() {
        }

        public Builder setRotationDegrees(float rotationDegrees) {
            this.rotationDegrees = rotationDegrees % 360;
            return this;
        }

        public ScaleAndRotateTransformation build() {
            return new ScaleAndRotateTransformation(1f, 1f, rotationDegrees);
        }
    }
}
