/*
 * Builds the interface controller and an owner thread that runs a ReaderTask bound to this object,
 * and rejects any runtime that is not a MirrorProvider. startThread starts that thread at most
 * once and never after close. close sets the flag and then unparks the thread so it wakes and sees
 * the flag.
 */
package app.mirror;

import app.cache.net.MirrorProvider;
import app.cache.net.ReceiverRuntime;
import app.legal.ReaderTask;
import app.playback.PlaybackAdapter;

import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import java.util.Collections;
import java.util.concurrent.locks.LockSupport;

/**
 * Owns the AirPlay interface thread.
 */
public final class InterfaceOwner implements AutoCloseable {

    public final PlaybackAdapter interfaceController;
    public final ReceiverRuntime runtime;
    public final Thread ownerThread;

    public volatile boolean closed;

    public byte[] sharedKey;
    public byte[] sharedIv;

    public InterfaceOwner(LabiReceiverApplication application, ReceiverRuntime runtime) {
        Collections.emptyList();
        Collections.emptyList();
        Collections.emptyMap();
        // The check runs before any field is assigned, so an unusable runtime fails construction
        // with nothing built.
        if (!(runtime instanceof MirrorProvider)) {
            throw new IllegalArgumentException("video runtime unavailable");
        }
        this.runtime = runtime;

        PlaybackAdapter interfaceController = new PlaybackAdapter(new PlaybackAdapter(
                19,
                this,
                application,
                runtime
        ));
        this.interfaceController = interfaceController;
        this.ownerThread = new Thread(new ReaderTask(2, this), "AirPlay-interface-owner");
    }

    /**
     * Synchronized, so two concurrent callers cannot both see the NEW state and call start twice,
     * which would throw IllegalThreadStateException.
     */
    public final synchronized void startThread() {
        if (!closed && ownerThread.getState() == Thread.State.NEW) {
            ownerThread.start();
        }
    }

    @Override
    public final void close() {
        // The flag is written before the unpark, so the woken thread reads closed as true. Calling
        // close before startThread also stops the thread from ever starting.
        closed = true;
        LockSupport.unpark(ownerThread);
    }
}
