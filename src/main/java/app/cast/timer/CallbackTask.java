package app.cast.timer;

import com.pelvilia.receiver.player.exolegacy.ClockSync;

/** A clock-sync step posted to the player's thread, by kind; target is the ClockSync. */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15:
                // Checks the media clock lag again on the player's thread.
                ((ClockSync) target).checkMediaClockLag();
                return;
            case 14:
                // A complete IDR reached the decoder: DispatchTask opcode 14 signals the first
                // decodable video access unit of the player once.
                new DispatchTask(14, target).run();
                return;
            default:
                throw new IllegalStateException("CallbackTask kind " + kind + " has no task");
        }
    }
}
