/*
 * Owns the daemon thread that runs the output loop for a pipeline-backed gate, and coordinates it
 * with other threads through one lock. retire and resume bracket a pause by counting nested
 * requests. retire also waits until the loop finishes its current pass. fail records the first
 * error, stops the loop and passes the error on to the pipeline.
 */
package app.playback;

import java.util.concurrent.locks.LockSupport;

public final class VideoOutputThread {
    public final OutputFreshnessGate decoder;
    public final long budgetNanos;
    public final Thread thread;
    public final Object lock = new Object();
    /**
     * pauseCount counts retire calls not yet matched by resume; the loop runs a pass only while
     * both it and blocked are clear.
     */
    public volatile int pauseCount; public volatile boolean blocked;
    /**
     * busy is written only under lock, while the worker runs a pass.
     */
    public volatile boolean stopped; public boolean busy;
    public volatile Throwable failure;

    public VideoOutputThread(OutputFreshnessGate decoder) {
        this.decoder = decoder;
        // Three seconds in nanoseconds: 3_000 ms times 1_000_000.
        this.budgetNanos = Math.max(1L, 3_000L) * 1_000_000L;
        // The thread is created here but not started.
        thread = new Thread(new WorkerTask(1, this), "CastNativeRtspVideoOutput");
        thread.setDaemon(true);
    }

    public final void retire() {
        // The output thread would otherwise wait on its own busy flag forever.
        if (Thread.currentThread() == thread) throw new IllegalStateException("output cannot retire itself");
        synchronized (lock) { pauseCount++; }
        wake();
        long deadline = System.nanoTime() + budgetNanos;
        boolean reportedTimeout = false, interrupted = false;
        while (true) {
            synchronized (lock) {
                if (!busy) { if (interrupted) Thread.currentThread().interrupt(); return; }
                try { lock.wait(20L); } catch (InterruptedException interruptedException) { interrupted = true; }
            }
            // After the budget runs out the failure is reported once, but the wait goes on until
            // the pass ends.
            if (!reportedTimeout && System.nanoTime() - deadline >= 0) { reportedTimeout = true; fail(new IllegalStateException("video output did not retire within its budget")); }
        }
    }

    /**
     * Records the first failure, stops the output loop, reports the failure to the
     * pipeline and interrupts its decode thread.
     */
    public final void fail(Throwable throwable) {
        synchronized (lock) { if (failure != null) return; failure = throwable; stopped = true; }
        try { ((RtspVideoPipeline) decoder.state).reportPipelineFailure(throwable); ((RtspVideoPipeline) decoder.state).decodeThread.interrupt(); } catch (Throwable ignored) { }
    }

    /**
     * Each resume must follow a retire; notifyAll and wake let the loop see the lowered count at
     * once.
     */
    public final void resume() { synchronized (lock) { if (pauseCount <= 0) throw new IllegalStateException("unbalanced output resume"); pauseCount--; lock.notifyAll(); } wake(); }
    public final void wake() { LockSupport.unpark(thread); synchronized (lock) { lock.notifyAll(); } }
    public final boolean hasPendingWork() { return stopped || pauseCount > 0 || blocked; }
}
