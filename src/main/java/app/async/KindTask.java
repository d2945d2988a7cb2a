package app.async;

import playback.events.ClockSnapshot;

/** A task posted to an owner's thread; kind 6 runs a ClockSnapshot's action there. */
public final class KindTask implements Runnable {
    public final int kind;
    public final Object target;

    public KindTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 6) {
            ((ClockSnapshot) target).action.run();
        }
    }
}
