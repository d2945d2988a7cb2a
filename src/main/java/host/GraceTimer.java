package host;

import app.capability.PlaybackThreadFactory;
import app.cast.SessionEndpoint;

/**
 * Runs the session's grace stop: after the grace delay, finishStopGrace gets the token it was
 * scheduled with, unless a later token (cancelStopGrace, a new request) has superseded it. One
 * daemon thread waits on this object; wake() makes it look again.
 */
public final class GraceTimer {
    public final int kind;
    /** The newest token seen; a scheduled stop with an older token is dropped. */
    public long latestToken;
    public long pendingToken;
    public long deadlineMs;
    public SessionEndpoint target;
    public Thread thread;
    public boolean stopped;

    public GraceTimer(int kind) {
        this.kind = kind;
    }

    public synchronized void schedule(long token, long delayMs, SessionEndpoint target) {
        if (stopped) {
            return;
        }
        pendingToken = token;
        deadlineMs = System.currentTimeMillis() + Math.max(0L, delayMs);
        this.target = target;
        if (thread == null) {
            thread = new PlaybackThreadFactory(3).newThread(this::runLoop);
            thread.start();
        }
        notifyAll();
    }

    public synchronized void wake() {
        notifyAll();
    }

    public synchronized void shutdown() {
        stopped = true;
        notifyAll();
    }

    private void runLoop() {
        while (true) {
            long token;
            SessionEndpoint endpoint;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                if (pendingToken == 0L || pendingToken < latestToken) {
                    pendingToken = 0L;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                long waitMs = deadlineMs - System.currentTimeMillis();
                if (waitMs > 0L) {
                    try {
                        wait(waitMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                token = pendingToken;
                endpoint = target;
                pendingToken = 0L;
            }
            endpoint.session.finishStopGrace(token);
        }
    }
}
