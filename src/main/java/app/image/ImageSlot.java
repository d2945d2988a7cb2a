/*
 * Bundles one display slot's position, container, image view, bitmap loader and layout parameters
 * with its own ImageScaler, so each slot keeps separate gesture state. key is the only field that
 * can change after construction.
 */
package app.image;

import android.widget.FrameLayout;
import android.widget.ImageView;

public final class ImageSlot {
    public final int index;
    public final FrameLayout container;
    public final ImageView imageView;
    public final BitmapLoader loader;
    public final ImageScaler gesture = new ImageScaler();
    public final FrameLayout.LayoutParams layoutParams;
    public String key;

    public ImageSlot(
            int index,
            FrameLayout container,
            ImageView imageView,
            BitmapLoader loader,
            FrameLayout.LayoutParams layoutParams) {
        this.index = index;
        this.container = container;
        this.imageView = imageView;
        this.loader = loader;
        this.layoutParams = layoutParams;
    }
}
