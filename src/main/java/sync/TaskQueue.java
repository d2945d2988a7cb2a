package sync;

/**
 * A one-way gate that threads wait on until it is opened; drain() opens it and wakes them all. The
 * audio sink opens it once a released AudioTrack is flushed and released (DispatchRunnable kind 20),
 * so a new track is built only after the old one is gone.
 */
public final class TaskQueue {
    private boolean open;

    /** Opens the gate; false when it was open already. */
    public synchronized boolean drain() {
        if (open) {
            return false;
        }
        open = true;
        notifyAll();
        return true;
    }

    /** Closes the gate again; true when it was open. */
    public synchronized boolean close() {
        boolean wasOpen = open;
        open = false;
        return wasOpen;
    }

    /** Waits until the gate is open. */
    public synchronized void block() throws InterruptedException {
        while (!open) {
            wait();
        }
    }
}
