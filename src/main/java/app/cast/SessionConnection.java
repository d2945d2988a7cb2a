/*
 * Holds one session-control socket with its streams, an outgoing queue, a single latest-only slot,
 * and the write-in-progress state that a watchdog inspects. All mutable state apart from the
 * volatile flags is read and written under lock, which is also the monitor the writer thread waits
 * on.
 */
package app.cast;

import app.playback.PlaybackAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SessionConnection {
    public volatile boolean ready;
    public byte[] pendingWrite;
    public boolean writing;
    public long sequence;
    public long writeSeq;
    public final Object lock;
    public final ArrayDeque queue;
    public volatile boolean open = true;
    /**
     * Long.MAX_VALUE means no write timeout is armed.
     */
    public long deadline = Long.MAX_VALUE;
    public final Socket socket;
    public final DataInputStream input;
    public final DataOutputStream output;
    public final PlaybackAdapter listener;
    public final ScheduledThreadPoolExecutor scheduler;

    public SessionConnection(Socket socket, DataInputStream input, DataOutputStream output, PlaybackAdapter listener) {
        Object obj = new Object();
        this.lock = obj;
        this.queue = new ArrayDeque();
        this.socket = socket;
        this.input = input;
        this.output = output;
        this.listener = listener;
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new WatchdogThreadFactory(1));
        this.scheduler = scheduledThreadPoolExecutor;
        scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /**
     * Arms a 500 ms deadline only if the write identified by sequence is still in progress, so a
     * late call cannot arm a timeout for a finished or newer write.
     */
    public final void extendDeadline(long sequence) {
        synchronized (this.lock) {
            if (this.writing && this.writeSeq == sequence) {
                this.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500L);
            }
        }
    }

    /**
     * Uses the same sequence check, then wakes any threads waiting on lock.
     */
    public final void completeWrite(long sequence) {
        synchronized (this.lock) {
            if (this.writing && this.writeSeq == sequence) {
                this.writing = false;
                this.deadline = Long.MAX_VALUE;
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Waiters are woken first, and closing the socket afterwards also unblocks a reader stuck in a
     * blocking read; shutdownNow stops the watchdog.
     */
    public final void close() {
        synchronized (this.lock) {
            this.open = false;
            this.ready = false;
            this.queue.clear();
            this.pendingWrite = null;
            this.lock.notifyAll();
        }
        this.scheduler.shutdownNow();
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }
}
