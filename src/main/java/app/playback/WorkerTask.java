/*
 * Runs one of two pipeline loops, chosen by kind. Kind 0 is the input loop: it consumes stall and
 * backpressure requests, dequeues samples, configures or creates the codec and submits access
 * units. Any other kind runs the output loop of a VideoOutputThread, which claims a pass and calls
 * the gate's runOutputPass over and over. The input loop drains output itself unless replay is
 * allowed, in which case it wakes the output thread instead. On release, on failure and when
 * reporting a failure itself fails, the input loop finishes with the same teardown sequence.
 */
package app.playback;

import android.media.MediaCodec;

import player.legacy.LegacyPlayerUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

public final class WorkerTask implements Runnable {
    public final int kind;
    public final Object target;

    public WorkerTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Input loop for the pipeline; each iteration handles at most one pending frame.
            case 0:
                RtspVideoPipeline pipelineRef = (RtspVideoPipeline) target;
                
                // Raising the priority is best effort; any failure is ignored.
                try { android.os.Process.setThreadPriority(-8); } catch (Throwable ignored) { }
                try {
                    while (!pipelineRef.released.get()) {
                        // A failure recorded by the output thread ends this loop through the catch
                        // below, which tears the pipeline down.
                        java.lang.Throwable failure = pipelineRef.watchdog.failure;
                        if (failure != null) throw new IllegalStateException("video output failed", failure);
                        pipelineRef.clearStaleRecoveryIdr();
                        pipelineRef.ensureSurface();
                        // Each reason is taken with getAndSet(null), so it is acted on once; a
                        // stall reason wins and discards any backpressure reason.
                        java.lang.String pendingStallReason = pipelineRef.pendingStallReason.getAndSet(null);
                        if (pendingStallReason != null) {
                            pipelineRef.pendingBackpressureReason.set(null);
                            pipelineRef.flushGuarded(pendingStallReason, false);
                        } else {
                            java.lang.String reason = pipelineRef.pendingBackpressureReason.getAndSet(null);
                            if (reason != null) {
                                if ("output_backpressure_wait_idr".equals(reason)) {
                                    // Enters RECOVERING only when requestFreshIdr accepts; a refused
                                    // request changes no state and sends no notification.
                                    if (pipelineRef.recovery.requestFreshIdr(RtspVideoPipeline.nowMs())) {
                                        pipelineRef.state = "RECOVERING"; pipelineRef.operation = "wait_idr";
                                        pipelineRef.listener.onCodecRecovery(1, reason);
                                        // recoveryIdr is cleared before the key frame request goes
                                        // out.
                                        pipelineRef.recoveryIdr = null; pipelineRef.listener.onKeyFrameRequired(reason);
                                    }
                                } else {
                                    // Any other backpressure reason waits for an IDR through the
                                    // guarded path.
                                    pipelineRef.waitForIdrGuarded(reason);
                                }
                            }
                        }
                        CodecConfig nextConfig = null;
                        // A new sample is dequeued only when no frame is still pending from an
                        // earlier pass.
                        if (pipelineRef.pendingFrame == null) {
                            try {
                                CodecHandle held = pipelineRef.heldOutput;
                                long tMs;
                                // The dequeue timeout is 20 ms with no held buffer; otherwise it
                                // is the time left to the held buffer's deadline, rounded up to
                                // whole ms and kept between 1 and 5, or 0 when due. 2.3 ms left
                                // gives (2_300_000 + 999_999) / 1_000_000 = 3, and 9 ms left gives
                                // 5.
                                if (held == null) {
                                    tMs = 20;
                                } else {
                                    long tAvail = Math.max(0L, held.renderedCount - System.nanoTime());
                                    tMs = tAvail <= 0 ? 0 : Math.min(5, Math.max(1, (tAvail + 999_999) / 1_000_000));
                                }
                                nextConfig = pipelineRef.sampleQueue.dequeueSample(tMs);
                            } catch (java.lang.InterruptedException interruptedException) {
                                // An interrupt ends the loop only after release; otherwise the
                                // pass goes on with no new sample.
                                if (pipelineRef.released.get()) break;
                            }
                        }
                        // A valid new sample becomes the pending frame, restarts its stall timer
                        // and clears configSent.
                        if (pipelineRef.pendingFrame == null && pipelineRef.sampleQueue.isValidSample(nextConfig)) {
                            pipelineRef.pendingFrame = nextConfig;
                            pipelineRef.stallEpoch = RtspVideoPipeline.nowMs(); pipelineRef.configSent = false;
                        }
                        CodecConfig pending = pipelineRef.pendingFrame;
                        // A pending frame that no longer passes isValidSample is dropped through
                        // resetCodecTracking before any use.
                        if (pending != null && !pipelineRef.sampleQueue.isValidSample(pending)) {
                            pipelineRef.resetCodecTracking(); pending = null;
                        }
                        // When checkInputStall returns true the frame is not submitted on this
                        // pass.
                        if (pending != null && pipelineRef.checkInputStall(pending, RtspVideoPipeline.nowMs())) pending = null;
                        // Output is drained here only when replay is not allowed.
                        if (!pipelineRef.allowReplay) pipelineRef.drainOutput();
                        // Validity is checked again because drainOutput may have run since the
                        // last check.
                        if (pending != null && !pipelineRef.sampleQueue.isValidSample(pending)) {
                            pipelineRef.resetCodecTracking(); pending = null;
                        }
                        if (pending != null) {
                            boolean requiresRecoveryIdr = pipelineRef.recoveryPending.get();
                            boolean isIdr = pending.annexB;
                            // compareAndSet lets only one IDR clear the recovery flag and trigger
                            // the reconnect.
                            if (requiresRecoveryIdr && isIdr && pipelineRef.recoveryPending.compareAndSet(true, false)) {
                                pipelineRef.reconnectGuarded();
                            }
                            // Input is held back for 1 ms after the codec reported no free input buffer.
                            long configNowNs = System.nanoTime();
                            boolean configReady;
                            // timeline.timeoutUs holds the System.nanoTime of the last result-2
                            // write; 400 µs after it the elapsed time is 400_000 ns, so the config
                            // step still waits.
                            if (pipelineRef.timeline.ready && pipelineRef.timeline.hasStarted) {
                                long elapsedNs = configNowNs - pipelineRef.timeline.timeoutUs;
                                if (elapsedNs < 0L) elapsedNs = 0L;
                                configReady = elapsedNs >= 1_000_000L;
                            } else configReady = true;
                            // Config is applied and the codec created only after the backoff.
                            if (configReady) {
                                pipelineRef.applyConfig(pending); pipelineRef.ensureCodecCreated();
                            }
                            boolean inputReady = false;
                            // Input needs a codec and non-empty SPS bytes, plus the same backoff
                            // as the config step.
                            if (pipelineRef.codec != null && pending.sps.length > 0) {
                                long inputNowNs = System.nanoTime();
                                if (pipelineRef.timeline.ready && pipelineRef.timeline.hasStarted) {
                                    long elapsedNs = inputNowNs - pipelineRef.timeline.timeoutUs;
                                    if (elapsedNs < 0L) elapsedNs = 0L;
                                    inputReady = elapsedNs >= 1_000_000L;
                                } else inputReady = true;
                            }
                            if (inputReady) {
                                pipelineRef.operation = "queue_input";
                                // replayFrame and externalCallStartNs are set only while a write is in
                                // progress; the finally clears them even when writeSample throws.
                                pipelineRef.replayFrame = pending; pipelineRef.externalCallStartNs.set(System.nanoTime());
                                try {
                                    // A ready timeline queues with timeout 0; otherwise the call
                                    // gets a timeout of 10_000.
                                    long timeoutUs = pipelineRef.timeline.ready ? 0 : 10_000;
                                    MediaCodec currentCodec = pipelineRef.codec; ByteBuffer[] currentInputBuffers = pipelineRef.inputBuffers;
                                    int writeResult;
                                    // If the codec or its input buffers are gone, or the sample
                                    // turned invalid, the write takes the result-2 path without
                                    // calling the codec.
                                    if (currentCodec != null && currentInputBuffers != null && pipelineRef.sampleQueue.isValidSample(pending)) {
                                        writeResult = LegacyPlayerUtils.queueInputSample(new PlaybackAdapter(0, pipelineRef, currentCodec, currentInputBuffers), pending, timeoutUs, 1);
                                        if (writeResult == 1) pipelineRef.markStage(RtspVideoPipeline.stageBit("first_input"), "first_input");
                                    } else writeResult = 2;
                                    // Result 1 means the sample was committed: counters, commit
                                    // time and render wait are updated, IDRs are counted, and the
                                    // frame goes to onInputFrame before tracking resets.
                                    if (writeResult == 1) {
                                        long commitMs = RtspVideoPipeline.nowMs(); pipelineRef.inputSubmitted.incrementAndGet();
                                        pipelineRef.lastCommitMs.set(commitMs); pipelineRef.accumulateRenderWait(commitMs);
                                        if (pending.annexB) pipelineRef.committedIdrCount.incrementAndGet();
                                        pipelineRef.onInputFrame(pending, commitMs);
                                        pipelineRef.resetCodecTracking(); pipelineRef.listener.onPresentationState();
                                    } else if (writeResult == 2) {
                                        pipelineRef.inputPending.incrementAndGet(); long pendMs = RtspVideoPipeline.nowMs();
                                        pipelineRef.renderWaitNs.compareAndSet(0, pendMs);
                                        long backoffNowNs = System.nanoTime();
                                        if (pipelineRef.timeline.ready) {
                                            pipelineRef.timeline.timeoutUs = backoffNowNs;
                                            pipelineRef.timeline.hasStarted = true;
                                        }
                                    } else throw new IllegalStateException("H.264 access unit exceeds codec input capacity");
                                } finally {
                                    pipelineRef.replayFrame = null; pipelineRef.externalCallStartNs.set(0);
                                    if (pipelineRef.allowReplay) pipelineRef.watchdog.wake();
                                }
                            } else if (pipelineRef.codec == null && pending.annexB && pipelineRef.codecConfig == null) {
                                pipelineRef.resetCodecTracking(); pipelineRef.listener.onKeyFrameRequired("missing_parameter_sets");
                            } else if (pending.sps.length == 0) pipelineRef.resetCodecTracking();
                        }
                        // With replay allowed the output thread drains; otherwise this thread
                        // drains inline.
                        if (pipelineRef.allowReplay) pipelineRef.watchdog.wake(); else pipelineRef.drainOutput();
                        pipelineRef.checkPresentationStall();
                        // A frame still pending after the pass was not taken, so the loop parks
                        // for the rest of the 1 ms backoff, for example 600 µs when 400 µs have
                        // passed, instead of spinning.
                        if (pending != null && pending == pipelineRef.pendingFrame && !pipelineRef.released.get()) {
                            long waitNowNs = System.nanoTime();
                            long wait;
                            if (pipelineRef.timeline.ready && pipelineRef.timeline.hasStarted) {
                                long elapsedNs = waitNowNs - pipelineRef.timeline.timeoutUs;
                                if (elapsedNs < 0L) elapsedNs = 0L;
                                wait = elapsedNs < 1_000_000L ? 1_000_000L - elapsedNs : 0L;
                            } else wait = 0L;
                            if (wait > 0) LockSupport.parkNanos(wait);
                        }
                        pipelineRef.operation = "idle";
                    }
                } catch (
                Throwable t) {
                    // Any throwable marks the pipeline ERROR and is reported unless the pipeline
                    // is already released.
                    try {
                        pipelineRef.state = "ERROR";
                        pipelineRef.operation = "failed";
                        if (!pipelineRef.released.get()) pipelineRef.reportPipelineFailure(t);
                    } catch (
                    Throwable reportError) {
                        // If reporting itself fails, the same teardown runs and the reporting
                        // error is rethrown.
                        pipelineRef.state = "STOPPING";
                        pipelineRef.watchdog.stopped = true;
                        pipelineRef.watchdog.wake();
                        pipelineRef.stopGuarded();
                        pipelineRef.state = "RELEASED";
                        pipelineRef.operation = "released";
                        pipelineRef.releaseRequested.set(true);
                        pipelineRef.runPendingRelease();
                        throw reportError;
                    }
                    // Teardown order: mark STOPPING, stop and wake the output thread so its loop
                    // exits, stop the pipeline, then mark RELEASED and run any pending release.
                    pipelineRef.state = "STOPPING";
                    pipelineRef.watchdog.stopped = true;
                    pipelineRef.watchdog.wake();
                    pipelineRef.stopGuarded();
                    pipelineRef.state = "RELEASED";
                    pipelineRef.operation = "released";
                    pipelineRef.releaseRequested.set(true);
                    pipelineRef.runPendingRelease();
                    return;
                }
                // A normal exit after release runs the same teardown.
                pipelineRef.state = "STOPPING";
                pipelineRef.watchdog.stopped = true;
                pipelineRef.watchdog.wake();
                pipelineRef.stopGuarded();
                pipelineRef.state = "RELEASED";
                pipelineRef.operation = "released";
                pipelineRef.releaseRequested.set(true);
                pipelineRef.runPendingRelease();
                return;
            // Output loop for a VideoOutputThread.
            default:
                {
                    VideoOutputThread outputRef = (VideoOutputThread) this.target;
                    
                    
                    try {
                        while (!outputRef.stopped) {
                            boolean claimed;
                            synchronized (outputRef.lock) {
                                // While paused or blocked the loop waits up to 20 ms on the lock
                                // and then rechecks; resume and wake cut the wait short.
                                if (!outputRef.stopped && (outputRef.pauseCount > 0 || outputRef.blocked)) {
                                    outputRef.lock.wait(20L);
                                }
                                if (outputRef.stopped) {
                                    break;
                                }
                                // Setting busy under the lock claims the pass, so retire waits
                                // until it ends.
                                claimed = outputRef.pauseCount == 0 && !outputRef.blocked;
                                if (claimed) {
                                    outputRef.busy = true;
                                }
                            }
                            // An unclaimed round only checks the platform call timeout and loops.
                            if (!claimed) {
                                ((RtspVideoPipeline) outputRef.decoder.state).checkPlatformCallTimeout();
                                continue;
                            }
                            try {
                                outputRef.decoder.runOutputPass();
                            } 
                            catch (Throwable t) {
                                // A failing pass releases any held buffer and clears busy before
                                // rethrowing to the outer handler, which calls fail.
                                try {
                                    ((RtspVideoPipeline) outputRef.decoder.state).releaseHeldOutput();
                                }
                                finally {
                                    synchronized (outputRef.lock) {
                                        outputRef.busy = false;
                                        outputRef.lock.notifyAll();
                                    }
                                }
                                throw t;
                            }
                            // A held output buffer is released once the pass ends while work is pending.
                            try {
                                if (outputRef.hasPendingWork()) {
                                    ((RtspVideoPipeline) outputRef.decoder.state).releaseHeldOutput();
                                }
                            }
                            finally {
                                // busy is cleared and waiters are notified even if releasing the
                                // held buffer throws.
                                synchronized (outputRef.lock) {
                                    outputRef.busy = false;
                                    outputRef.lock.notifyAll();
                                }
                            }
                            
                            // A 1 ms pause between passes.
                            LockSupport.parkNanos(1L * 1000000L);
                        }
                    }
                    catch (InterruptedException interrupted) {
                        // Restores the interrupt flag; an interrupt after stop is not treated as a
                        // failure.
                        Thread.currentThread().interrupt();
                        if (!outputRef.stopped) {
                            outputRef.fail(interrupted);
                        }
                    }
                    catch (Throwable t) {
                        outputRef.fail(t);
                    }
                    finally {
                        // Clears busy on every exit, so a retire in progress does not wait on a
                        // finished thread.
                        synchronized (outputRef.lock) {
                            outputRef.busy = false;
                            outputRef.lock.notifyAll();
                        }
                    }
                }
        }
    }
}
