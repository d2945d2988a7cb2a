package app.player.ui;

/**
 * One finger's drag over a photo, which builds {@link DragResult} steps: the totals since
 * touch-down, the axis it settled on (1 none yet, 2 plain pan, 3 horizontal swipe, 4 vertical
 * swipe, 5 free pan), its direction along a swipe axis (1 positive, 2 negative) and the swipe
 * remembered from the last touch on the same item.
 */
public final class DragTracker {
  public int direction;
  public int lastSwipeDirection;
  public boolean tracking;
  public boolean continuingSwipe;
  public boolean swipeFired;
  public int axis = 1;
  public int lastSwipeAxis = 1;
  public String itemKey = "";
  public String lastSwipeKey = "";
  public final float touchSlop;
  public float totalDx;
  public float totalDy;

  public DragTracker(float touchSlop) {
    // A negative slop is clamped to 0.
    this.touchSlop = Math.max(0, touchSlop);
  }

  /**
   * Only the remembered swipe (key, axis and direction) is reset; the current drag is kept.
   */
  public final void clearLastSwipe() {
    lastSwipeKey = "";
    lastSwipeAxis = 1;
    lastSwipeDirection = 0;
  }

  public final DragResult result(float dx, float dy, int action) {
    return new DragResult(action, dx, dy, totalDx, totalDy);
  }

  public final DragResult cancelResult() {
    // The same as result(0, 0, 5).
    return new DragResult(5, 0, 0, totalDx, totalDy);
  }
}
