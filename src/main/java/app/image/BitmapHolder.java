/*
 * Pairs a bitmap with the load parameters and target size it was made for. It reports width and
 * height as zero once the bitmap is missing or recycled, and recycles the bitmap on request unless
 * keepAlive is set.
 */
package app.image;

import android.graphics.Bitmap;

public final class BitmapHolder {
    public final Bitmap bitmap;
    public final ImageLoadParams info;
    public final int targetWidth;
    public final int targetHeight;
    public boolean keepAlive;

    public BitmapHolder(Bitmap bitmap, ImageLoadParams info, int targetWidth, int targetHeight) {
        this.bitmap = bitmap;
        this.info = info;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    public final int getWidth() {
        Bitmap bitmap = this.bitmap;
        return bitmap != null && !bitmap.isRecycled()?bitmap.getWidth():0;
    }

    public final int getHeight() {
        Bitmap bitmap = this.bitmap;
        return bitmap != null && !bitmap.isRecycled()?bitmap.getHeight():0;
    }

    public final void recycleIfUnused() {
        // keepAlive starts false, so a holder is recycled unless a caller sets the flag first.
        if(!this.keepAlive) {
            Bitmap bitmap = this.bitmap;
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

    }
}
