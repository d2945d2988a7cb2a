package app.cast.timer;

import android.graphics.Bitmap;

/**
 * A decoded cursor asset of a pointer session, cached by asset id: the bitmap, its size and the
 * hotspot that is placed on the pointer position.
 */
public final class DecodedImage {
    public final String assetId;
    public final String key;
    public final Bitmap bitmap;
    public final int width;
    public final int height;
    public final int hotspotX;
    public final int hotspotY;
    public final long byteCount;

    public DecodedImage(String assetId, Bitmap bitmap, int hotspotX, int hotspotY) {
        this.assetId = assetId;
        this.key = assetId;
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
        this.byteCount = bitmap.getAllocationByteCount();
    }
}
