package app.capability;

/** Immutable display format for a video track. */
public final class VideoFormat {
  public static final VideoFormat DEFAULT = new VideoFormat(0, 0, 1.0f, 0, 1);

  public final int width;
  public final int height;
  public final float pixelWidthHeightRatio;
  public final int rotationDegrees;
  public final int projectionType;

  public VideoFormat(/** @param width the width. */
      int width,
      /** @param height the height. */
      int height,
      /** @param ratio the pixel ratio. */
      float ratio,
      /** @param rotation the rotation. */
      int rotation,
      /** @param projection the projection. */
      int projection) {
    // Projection 0 becomes 1; other values are kept.
    this.projectionType = projection == 0 ? 1 : projection;
    this.width = Math.max(0, width);
    this.height = Math.max(0, height);
    // Zero, negative or NaN ratios become 1.0, since NaN > 0 is false.
    this.pixelWidthHeightRatio = ratio > 0 ? ratio : 1.0f;
    // Folds rotation into 0..359: -90 gives 270 and 450 gives 90.
    int degrees = rotation % 360;
    this.rotationDegrees = degrees < 0 ? degrees + 360 : degrees;
  }

  public boolean hasVideoSize() {
    return width > 0 && height > 0;
  }
}
