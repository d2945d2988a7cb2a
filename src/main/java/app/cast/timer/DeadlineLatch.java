/*
 * Tracks a one-shot wait that either expires at a System.nanoTime deadline or is cancelled, with
 * state guarded by whatever object is stored in lock. State 0 means pending. isPending moves it to
 * 3 once the deadline passes, and cancel moves it to 5; each of these wakes the threads waiting on
 * lock. A closed latch is never pending and ignores cancel.
 */
package app.cast.timer;

import app.playlist.BasePlaylist;
import app.playlist.MediaPlaylist;

public final class DeadlineLatch {
    public Object lock;
    public long deadlineNanos;
    public boolean closed;
    public int state;

    public DeadlineLatch(int variant) {
        switch (variant) {
            case 2:
                this.closed = true;
                this.lock = "";
                this.deadlineNanos = 3000L;
                return;
            default:
                this.lock = new Object();
                // The default latch expires 3000 ms after construction, expressed in nanoseconds.
                long delayNanos = Math.max(0L, 3000L) * 1_000_000L;
                this.deadlineNanos = System.nanoTime() + delayNanos;
                return;
        }
    }

    public DeadlineLatch(BasePlaylist item, long deadlineNanos, int state) {
        this.lock = item;
        this.deadlineNanos = deadlineNanos;
        this.state = state;
        // Only a MediaPlaylist with endList starts closed.
        this.closed = item instanceof MediaPlaylist && ((MediaPlaylist) item).hasEndTag;
    }

    public boolean isPending() {
        synchronized (this.lock) {
            if (this.state != 0 || this.closed) {
                return false;
            }
            if (System.nanoTime() < this.deadlineNanos) {
                return true;
            }
            this.state = 3;
            this.lock.notifyAll();
            return false;
        }
    }

    public void cancel() {
        synchronized (this.lock) {
            if (this.state == 0 && !this.closed) {
                this.state = 5;
                this.lock.notifyAll();
            }
        }
    }
}
