/*
 * Holds the settings for one AirPlay mDNS publication and runs it on a single low-priority daemon
 * thread driven by WorkerTask kind 0. The worker reads the shared volatile fields: stopped ends
 * its loop, it writes state and error while running, and it sets finished once cleanup is done.
 * The key is copied so later changes to the caller's array do not reach the worker.
 */
package com.pelvilia.receiver.airplay;

import android.content.Context;

import app.system.DispatchConfirmation;

import java.nio.charset.StandardCharsets;

public final class MdnsPublication implements AutoCloseable {
    public final byte[] key;
    public final MdnsStepper stepper;
    public volatile boolean stopped;
    public volatile boolean finished;
    public volatile int state;
    public volatile String error;
    public Thread thread;

    public final DispatchConfirmation config;

    public MdnsPublication(Context context, byte[] key, String serviceName) {
        DispatchConfirmation config = new DispatchConfirmation(context, key, serviceName);
        MdnsStepper stepper = new MdnsStepper();
        this.key = key.clone();
        this.config = config;
        this.stepper = stepper;
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final synchronized void start(String serviceName) {
        // The thread field is never cleared, so after a first start or a close any further start
        // is refused.
        if (stopped || thread != null) throw new IllegalStateException("publication already used");
        byte[] service = serviceName.getBytes(StandardCharsets.UTF_8);
        thread = new Thread(new WorkerTask(this, service, 0), "AirPlay-mDNS");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    public final boolean isFinished() {
        // Also true when start was never called, so a caller waiting for the worker does not wait
        // for a thread that does not exist.
        return finished || thread == null;
    }

    /**
     * Only raises the flag; the worker sees it on its next loop check, sends the closing packet
     * and then marks finished.
     */
    @Override public final void close() {
        stopped = true;
        state = 0;
    }
}
