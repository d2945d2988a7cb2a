/*
 * Gates decoded video output in one of two roles, chosen by the constructor. Wrapping a pipeline,
 * runOutputPass drains its codec output and paces a held buffer until it is released. Wrapping a
 * freshness tracker, evaluate compares a clock sample with a media time and returns 1, 2 or 3, and
 * reset restarts the clock epoch. The single state field holds whichever object the constructor
 * stored, so each method casts it and works only on an instance built for its role. evaluate and
 * reset lock on the tracker, so concurrent callers see consistent epoch and reset flags.
 */
package app.playback;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import mediaclock.FreshnessState;
import mediaclock.StateFactory;

import java.util.concurrent.locks.LockSupport;

public final class OutputFreshnessGate {
    /**
     * Built by the no-argument constructor, so its state is null and every method fails with a
     * NullPointerException on it.
     */
    public static final OutputFreshnessGate DEFAULT = new OutputFreshnessGate();

    /** Either the owning {@link RtspVideoPipeline} or a {@link FreshnessState}, depending on the constructor. */
    public Object state;

    /**
     * Stores whatever StateFactory builds for kind; which methods work afterwards depends on the
     * type of that object.
     */
    public OutputFreshnessGate(int kind) {
        state = StateFactory.create(kind);
    }

    /** Performs one bounded output-drain pass on the pipeline held in {@link #state}. */
    public void runOutputPass() {
        RtspVideoPipeline pipeline = (RtspVideoPipeline) this.state;
        pipeline.checkPlatformCallTimeout();
        // The first pass on a pipeline raises the calling thread's priority once; frameSeen stops
        // later passes from repeating it, and a refused priority change is ignored.
        if (!pipeline.frameSeen) {
            pipeline.frameSeen = true;
            try {
                android.os.Process.setThreadPriority(-8);
            } catch (RuntimeException ignored) {
            }
        }
        // Without a codec there is nothing to drain, so the pass sleeps 5 ms and returns instead
        // of spinning.
        if (pipeline.codec == null) {
            LockSupport.parkNanos(5_000_000L);
            return;
        }
        // Returns at once while the watchdog has pending work, so a pause or stop is not held up
        // by a drain.
        if (pipeline.watchdog.hasPendingWork()) return;
        // A drain that returns 0 with nothing held sleeps 5 ms before the held-buffer loop.
        if (pipeline.drainOutput() == 0 && pipeline.heldOutput == null) {
            LockSupport.parkNanos(5_000_000L);
        }
        // Keeps pacing a held buffer until it is released, the pipeline is released or the
        // watchdog gains pending work; each round rechecks the platform call timeout.
        while (pipeline.heldOutput != null && !pipeline.released.get() && !pipeline.watchdog.hasPendingWork()) {
            pipeline.checkPlatformCallTimeout();
            CodecHandle held = pipeline.heldOutput;
            // With a listener the wait is a fixed 1 ms; otherwise renderedCount is read as a
            // System.nanoTime deadline, so 3 ms ahead parks 3 ms, 12 ms ahead parks 5 ms and
            // loops, and a passed deadline skips the park.
            long wait = held.listener != null
                    ? 1_000_000L
                    : held.renderedCount - System.nanoTime();
            if (wait > 0L) LockSupport.parkNanos(Math.min(5_000_000L, wait));
            if (!pipeline.watchdog.hasPendingWork()) pipeline.drainOutput();
        }
    }

    /**
     * Decides under the tracker's lock from a clock sample, a media time and an optional hold
     * time, negative meaning no hold; bypass forces decision 1 once the mode checks pass.
     */
    public int evaluate(long clockUs, long mediaTimeUs, long holdUntilUs, boolean bypass) {
        FreshnessState tracker = (FreshnessState) this.state;
        int decision;
        synchronized (tracker) {
            // Mode 1 decides 2 without touching the tracker's clock or lateness fields.
            if (tracker.mode == 1) {
                decision = 2;
            } else {
                long localLastClock = tracker.lastClockUs;
                // A negative lastClockUs, as left by reset, or a clock that moved forward counts
                // as a new epoch sample and becomes the new lastClockUs.
                boolean newEpochSample = localLastClock < 0L || clockUs > localLastClock;
                if (newEpochSample) tracker.lastClockUs = clockUs;
                // Lateness is mediaTimeUs minus clockUs floored at 0, and 0 for a negative media
                // time; clock 1_000_000 with media 1_040_000 gives 40_000.
                long localCurrentLate = mediaTimeUs < 0L ? 0L : Math.max(0L, mediaTimeUs - clockUs);
                tracker.maxLateUs = Math.max(tracker.maxLateUs, localCurrentLate);
                // Mode 2 still records the clock and peak lateness but always decides 2.
                if (tracker.mode == 2) {
                    decision = 2;
                } else if (bypass) {
                    decision = 1;
                } else if (holdUntilUs >= 0L && clockUs < holdUntilUs) {
                    // A non-negative hold time that the clock has not reached yet decides 1.
                    decision = 1;
                } else if (holdUntilUs < 0L) {
                    // Without a hold, lateness above clockStallThresholdUs decides 1 and arms
                    // pendingClockEpochReset; otherwise the render is recorded and an armed flag
                    // turns the accept into 3 and is consumed. With a threshold of 50_000,
                    // lateness 40_000 decides 2, or 3 if the flag was set.
                    if (localCurrentLate > tracker.clockStallThresholdUs) {
                        tracker.pendingClockEpochReset = true;
                        decision = 1;
                    } else {
                        tracker.recordOnTimeRender(localCurrentLate);
                        if (!tracker.pendingClockEpochReset) {
                            decision = 2;
                        } else {
                            tracker.pendingClockEpochReset = false;
                            decision = 3;
                        }
                    }
                } else if (localCurrentLate <= tracker.absoluteLateAcceptUs) {
                    // Once the hold has passed, lateness within absoluteLateAcceptUs is accepted
                    // the same way, but no on-time render is recorded.
                    if (!tracker.pendingClockEpochReset) {
                        decision = 2;
                    } else {
                        tracker.pendingClockEpochReset = false;
                        decision = 3;
                    }
                } else if (newEpochSample && localCurrentLate <= tracker.clockStallThresholdUs) {
                    // A new epoch sample under the stall threshold still has its render recorded
                    // before the accept limit is checked again; the final else decides 1 and arms
                    // the epoch reset.
                    tracker.recordOnTimeRender(localCurrentLate);
                    if (localCurrentLate <= tracker.absoluteLateAcceptUs) {
                        if (!tracker.pendingClockEpochReset) {
                            decision = 2;
                        } else {
                            tracker.pendingClockEpochReset = false;
                            decision = 3;
                        }
                    } else {
                        tracker.pendingClockEpochReset = true;
                        decision = 1;
                    }
                } else {
                    tracker.pendingClockEpochReset = true;
                    decision = 1;
                }
            }
        }
        // Maps the decision through its enum ordinal.
        int ordinal = AirPlayStatusCodes.ordinalOf(decision);
        // Ordinal 0 returns 1, ordinal 2 returns 3 and any other ordinal returns 2.
        if (ordinal != 0) {
            if (ordinal != 2) {
                return 2;
            }
            return 3;
        }
        return 1;
    }

    /**
     * Makes lastClockUs negative so the next evaluate counts as a new epoch sample, and drops any
     * armed epoch reset; mode and maxLateUs are kept.
     */
    public void reset() {
        FreshnessState tracker = (FreshnessState) this.state;
        synchronized (tracker) {
            tracker.lastClockUs = -1L;
            tracker.pendingClockEpochReset = false;
        }
    }

    public OutputFreshnessGate() {
    }

    /**
     * Accepts modes 1, 2 and 3 only, and any other value throws a NullPointerException; the mode
     * goes to its name and back to the same number before the tracker is built.
     */
    public OutputFreshnessGate(int mode, long clockStallThresholdUs, long absoluteLateAcceptUs, boolean verbose) {
        String modeName;
        if (mode != 1) {
            if (mode != 2) {
                if (mode != 3) {
                    throw null;
                }
                modeName = "ENFORCE";
            } else {
                modeName = "OBSERVE_ONLY";
            }
        } else {
            modeName = "DISABLED";
        }
        int resolvedMode;
        if (modeName.equals("DISABLED")) {
            resolvedMode = 1;
        } else if (modeName.equals("OBSERVE_ONLY")) {
            resolvedMode = 2;
        } else {
            if (!modeName.equals("ENFORCE")) {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.mediaclock.DecoderOutputFreshness.Mode.".concat(modeName));
            }
            resolvedMode = 3;
        }
        state = new FreshnessState(resolvedMode, clockStallThresholdUs, absoluteLateAcceptUs, verbose);
    }

    /**
     * The pipeline form, used by runOutputPass and by VideoOutputThread, which both cast state
     * back to the pipeline.
     */
    public OutputFreshnessGate(RtspVideoPipeline pipeline) {
        state = pipeline;
    }

    /** The output sequence the gate currently accepts; output of older sequences is stale. */
    public volatile long armedSequence;

    /** Moves the gate to a new output sequence (after a flush of the playback clock). */
    public void arm(long sequence) {
        armedSequence = sequence;
    }
}
