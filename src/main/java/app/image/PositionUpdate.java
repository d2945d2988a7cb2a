package app.image;

public final class PositionUpdate implements Runnable
{
    public final ImageRenderer renderer;
    public final float positionX;
    public final float positionY;
    public final float zoom;

    public PositionUpdate(ImageRenderer renderer, float positionX, float positionY, float zoom)
    {
        this.renderer = renderer;
        this.positionX = positionX;
        this.positionY = positionY;
        this.zoom = zoom;
    }

    @Override
    public void run()
    {
        // With no current slot, pan and zoom go to the renderer's own transform; otherwise they go
        // to that slot's gesture state. The three values are the pinch factor and its focus point,
        // in the order ScaleGestureHandler passes them.
        ImageSlot slot = renderer.findCurrentSlot();
        if (slot == null)
        {
            renderer.transform.zoomTo(positionX, positionY, zoom);
            renderer.applyViewport(true);
        }
        else
        {
            slot.gesture.zoomTo(positionX, positionY, zoom);
            renderer.applySlotTransform(slot, true);
        }
    }
}
