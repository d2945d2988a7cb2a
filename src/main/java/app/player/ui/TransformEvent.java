package app.player.ui;

/**
 * One input for PlayerView.handleCommand: type 1/2 a key (keyCode), 3 a tap and 4 a long press
 * at (x, y), 5 a swipe by (dx, dy), 7 an option pick (index, count).
 */
public final class TransformEvent {
    public final int type;
    public final int keyCode;
    public final int count;
    public final int index;
    public final float x;
    public final float y;
    public final float dx;
    public final float dy;

    public TransformEvent(int type, int keyCode, int count, int index, float x, float y, float dx, float dy) {
        this.type = type;
        this.keyCode = keyCode;
        this.count = count;
        this.index = index;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }
}
