/*
 * Pans by a fixed offset, moving the current slot's own gesture state when a slot is found and the
 * renderer's shared transform otherwise, then reapplies that transform.
 */
package app.image;

public final class ViewportScrollTask implements Runnable {
    public final ImageRenderer owner;
    public final float offsetX;
    public final float offsetY;

    public ViewportScrollTask(ImageRenderer owner, float offsetX, float offsetY) {
        this.owner = owner;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void run() {
        ImageSlot targetSlot = owner.findCurrentSlot();
        if (targetSlot != null) {
            targetSlot.gesture.translateBy(offsetX, offsetY);
            owner.applySlotTransform(targetSlot, true);
            // Returning here keeps a slot pan from also moving the shared viewport.
            return;
        }
        owner.transform.translateBy(offsetX, offsetY);
        owner.applyViewport(true);
    }
}
