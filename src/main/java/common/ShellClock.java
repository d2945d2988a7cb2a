package common;

/**
 * Mode of the receiver's playback shell and the sequence of its transitions. Each event returns the
 * shell mode it leaves the shell in; ReceiverRuntime.recordShellTransition stores it with the
 * sequence number of the transition.
 */
public final class ShellClock {
    public static final int MODE_ATTACHED = 1;
    public static final int MODE_DETACHED = 2;
    public static final int MODE_WARM_DETACHED = 3;
    public static final int MODE_EXITED = 4;

    public int mode;
    public long sequence;
    public long lastEventMs;

    public ShellClock(int initialMode) {
        this.mode = initialMode;
    }

    public synchronized int attachEvent(long nowMs) {
        return transition(MODE_ATTACHED, nowMs);
    }

    public synchronized int detachEvent(long nowMs) {
        return transition(MODE_DETACHED, nowMs);
    }

    public synchronized int warmDetachEvent(long nowMs) {
        return transition(MODE_WARM_DETACHED, nowMs);
    }

    public synchronized int exitEvent(long nowMs) {
        return transition(MODE_EXITED, nowMs);
    }

    /** Records the current mode again (a transition that leaves the mode as it is). */
    public synchronized int snapshotAt(long nowMs) {
        return transition(mode, nowMs);
    }

    public synchronized long currentSequence() {
        return sequence;
    }

    private int transition(int next, long nowMs) {
        mode = next;
        sequence += 1L;
        lastEventMs = nowMs;
        return next;
    }
}
