package app.player.ui;

/**
 * One drag step from DragTracker: the action (1 nothing, 2 pan by dx/dy, 3 or 4 swipe forward or
 * back, 5 cancel) and the drag totals x/y at that moment.
 */
public final class DragResult {
    public static final DragResult NONE = new DragResult(1, 0.0F, 0.0F, 0.0F, 0.0F);

    public final int action;
    public final float dx;
    public final float dy;
    public final float x;
    public final float y;

    public DragResult(int action, float dx, float dy, float x, float y) {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
        this.x = x;
        this.y = y;
    }
}
