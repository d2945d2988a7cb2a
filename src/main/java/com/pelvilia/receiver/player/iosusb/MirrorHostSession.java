/*
 * Owns one mirror host thread, running IosUsbTask in mode 2, plus the flags that
 * IosUsbController's retire checks read: stopRequested, retired, the retirement tail thread and
 * the player in session. The thread is created here but started by the controller; close()
 * requests a stop and throws unless the host, the tail and the player have all finished.
 */
package com.pelvilia.receiver.player.iosusb;

import android.content.Context;

import java.io.Closeable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import app.cache.net.MirrorProvider;

/**
 * Ownership token for one USB mirror host thread.
 */
public final class MirrorHostSession implements Closeable {
    public final Context appContext;
    public final MirrorProvider sink;
    public final EncryptedPayload device;
    public final String sessionId;

    public final Thread hostThread;
    public volatile boolean stopRequested;
    public volatile boolean retired;
    public volatile Thread tailThread;
    public final AtomicBoolean tailStarted;
    public volatile String stopReason;
    public volatile IosUsbPlayer session;

    public MirrorHostSession(Context context, MirrorProvider sink, EncryptedPayload device) {
        this.stopReason = "";
        this.tailStarted = new AtomicBoolean();
        this.sessionId = UUID.randomUUID().toString();
        this.appContext = context.getApplicationContext();
        this.sink = sink;
        this.device = device;
        this.hostThread = new Thread(new IosUsbTask(2, this), "IosUsbMirrorHost");
    }

    @Override
    public final void close() {
        // Unparking wakes a host blocked in LockSupport.park so it can see stopRequested.
        stopRequested = true;
        final Thread host = hostThread;
        LockSupport.unpark(host);
        // No join from the host thread itself or for a never-started thread; a host still alive
        // after the 2 s wait makes close() throw.
        if (host != Thread.currentThread() && host.getState() != Thread.State.NEW) {
            try {
                host.join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (host.isAlive()) {
            throw new IllegalStateException("USB host owner has not retired");
        }
        final Thread tail = tailThread;
        if (tail != null && tail.isAlive()
                || session != null && !session.terminated) {
            throw new IllegalStateException("USB host resources have not retired");
        }
        // retired is set here only for a host that never started; after a run, retireSession also
        // accepts the player's terminated flag.
        if (host.getState() == Thread.State.NEW) {
            retired = true;
        }
    }
}
