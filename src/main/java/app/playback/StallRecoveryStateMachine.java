/*
 * Two independent detectors share this instance's lock. The first is fed by evaluate: it compares
 * each positionMs sample with fixed thresholds (-25000, -20000, 80000, 120000, 180000) and timers,
 * moving an integer state through 1..6. It returns 1 by default and 2, 3 or 4 when a run of
 * samples has met its rule. onTime advances timed states between samples, and the reset methods
 * return it to idle or cooldown. The second is fed by update: it reports once when a playback head
 * stops moving for HEAD_STALL_MS, and isRecovering reports once when it moves again.
 */
package app.playback;

public final class StallRecoveryStateMachine {
    /**
     * Span a run of evaluatePending calls must cover before it returns 3; useLongWindow picks
     * between the two values.
     */
    private static final long PENDING_WINDOW_LONG_MS = 350L;
    private static final long PENDING_WINDOW_SHORT_MS = 250L;
    /**
     * After evaluatePending returns 3, allowAction stays false for this long.
     */
    private static final long FALLBACK_COOLDOWN_MS = 1000L;
    /**
     * Minimum number of evaluatePending calls in one window before it can return 3.
     */
    private static final int RECOVERY_TRIGGER_COUNT = 3;

    /**
     * Starts at 1 and leaves it once startThreshold passes. isHoldingLead reports state 4,
     * enterCooldown and resetForStartup set 6, and checkSustained sets 3 and 5.
     */
    public int state = 1;
    public long startThreshold;
    public long holdUntil;
    public long resumeThreshold;
    /**
     * Time the current checkSustained run began, or -1 when none is open; the other -1 time fields
     * follow the same convention.
     */
    public long lowBufferStart = -1L;
    public long pendingStart = -1L;
    public long stallStartTime = -1L;
    public long lastPosition;
    public long lowWindowStart = -1L;
    /**
     * Cleared when evaluatePending returns 3 and restored once nowMs reaches allowActionAt,
     * allowing at most one 3 per FALLBACK_COOLDOWN_MS.
     */
    public boolean allowAction = true;
    public int consecutiveCount;
    public int pendingCount;
    public long deferUntil;
    public long recoverStart = -1L;
    public boolean deferredFlag;
    /**
     * Set only where the cooldown branch moves to state 4; resetSoft reads it to choose between
     * states 6 and 2.
     */
    public boolean recovering;
    public long allowActionAt;
    public int lowCount;
    public boolean useLongWindow = true;
    /**
     * Gates checkSustained and evaluatePending. evaluate copies actionsEnabled into it for one
     * call and forces it false afterwards.
     */
    public boolean enabled = true;
    /**
     * Copy of state written at the end of the synchronized methods that change state, so other
     * threads can read it without the lock.
     */
    public volatile int publishedState = 1;

    public void resetCounters() {
        this.consecutiveCount = 0;
        this.lowBufferStart = -1L;
        this.recoverStart = -1L;
    }

    public void resetTimers() {
        this.lowWindowStart = -1L;
        this.lowCount = 0;
    }

    /**
     * Clears only the evaluatePending window (count and start time).
     */
    public void resetLowWindow() {
        this.pendingCount = 0;
        this.pendingStart = -1L;
    }

    /**
     * Starts idle with startThreshold 300, so evaluate returns 1 until nowMs reaches 300.
     */
    public StallRecoveryStateMachine() {
        this.resetToIdle(0L);
    }

    /**
     * True selects the longer windows: 750 ms instead of 250 ms for checkSustained in the 120000
     * band, and 350 ms instead of 250 ms in evaluatePending.
     */
    public synchronized void setFastRecovery(boolean useLongWindow) {
        this.useLongWindow = useLongWindow;
    }

    /**
     *clear the blocked state
     */
    public synchronized void clearDeferred() {
        // Same effect as evaluateState's deferred branch when positionMs leaves the 120000..180000
        // band: runs are reset and states 3 and 5 fall back to 2.
        this.deferredFlag = false;
        this.resetCounters();
        this.resetLowWindow();
        if (this.state == 3 || this.state == 5) {
            this.state = 2;
        }
        this.publishedState = this.state;
    }

    /**
     * The finally block runs even when evaluateState throws, so enabled never stays true after a
     * call and publishedState catches up with state.
     */
    public synchronized int evaluate(long positionMs, long nowMs, boolean isStarting,boolean onEarlyRoutePath,boolean actionsEnabled) {
        this.enabled = actionsEnabled;
        try {
            return this.evaluateState(positionMs, nowMs, isStarting,onEarlyRoutePath);
        } finally {
            this.enabled = false;
            this.publishedState = this.state;
        }
    }

    public int evaluateState(long positionMs, long nowMs, boolean isStarting,boolean isEarlyPhase) {
        this.lastPosition = positionMs;
        final long n = Math.max(0L, nowMs);
        // b marks an early-phase sample in the 120000..180000 band. A sustained run there sets
        // deferredFlag instead of returning 4.
        final boolean b = isEarlyPhase && positionMs >= 120000L && positionMs < 180000L;
        if (this.deferredFlag && !b) {
            // A deferred result is dropped once positionMs leaves the band. Still inside it, it is
            // returned now as 4 if actions are enabled, and otherwise kept by returning 1.
            if (this.enabled || positionMs < 120000L || positionMs >= 180000L) {
                this.deferredFlag = false;
                if (positionMs < 120000L || positionMs >= 180000L) {
                    this.resetCounters();
                    this.resetLowWindow();
                    if (this.state == 3 || this.state == 5) {
                        this.state = 2;
                    }
                }
                else {
                    return 4;
                }
            }
            else {
                return 1;
            }
        }
        // Every sample returns 1 until startThreshold, 300 ms after resetToIdle. State 6 is exempt
        // because it times itself with holdUntil.
        if (this.state != 6 && n < this.startThreshold) {
            return 1;
        }
        if (this.state == 1) {
            this.state = 2;
        }
        final int state = this.state;
        if (state == 4) {
            this.resetCounters();
            this.resetLowWindow();
            // Keeps returning 2 while positionMs stays below -20000 and deferUntil (50 ms after
            // entry) has not passed. Otherwise the machine enters cooldown.
            if (this.lastPosition < -20000L && n < this.deferUntil) {
                return 2;
            }
            this.enterCooldown(n);
            return 1;
        }
        else if (state == 6) {
            // Two samples below -25000 that span at least 20 ms after resumeThreshold re-enter
            // state 4. E.g. with resumeThreshold 1500, samples at 1500 and 1520 return 2 on the
            // second.
            if (this.lastPosition < -25000L) {
                if (n >= this.resumeThreshold) {
                    if (this.lowWindowStart < 0L) {
                        this.lowWindowStart = n;
                    }
                    if (++this.lowCount >= 2) {
                        if (n - this.lowWindowStart >= 20L) {
                            this.resetTimers();
                            this.state = 4;
                            this.recovering = true;
                            this.deferUntil = n + 50L;
                            return 2;
                        }
                    }
                }
            }
            else {
                this.resetTimers();
            }
            // Past holdUntil the same band checks as the active branch apply. A sample above 80000
            // but below 120000 ends cooldown by setting state 2 and re-enabling actions.
            if (n >= this.holdUntil && this.lastPosition >= 180000L) {
                return this.checkSustained(n, 80L) ? 4 : 1;
            }
            if (n >= this.holdUntil && this.lastPosition >= 120000L) {
                final boolean checkSustained = this.checkSustained(n, this.useLongWindow ? 750L : 250L);
                int n2 = 1;
                if (checkSustained) {
                    if (b) {
                        this.deferredFlag = true;
                    }
                    else {
                        n2 = 4;
                    }
                }
                return n2;
            }
            if (n >= this.holdUntil && this.lastPosition > 80000L) {
                this.state = 2;
                this.allowAction = true;
                return this.evaluatePending(n, isStarting);
            }
            // A sample in -20000..60000 ends cooldown only after holding for 1000 ms past
            // holdUntil. Any other sample, or any sample before holdUntil, restarts that timer.
            if (n < this.holdUntil) {
                this.stallStartTime = -1L;
            }
            else if (this.lastPosition >= -20000L && this.lastPosition <= 60000L) {
                if (this.stallStartTime < 0L) {
                    this.stallStartTime = n;
                }
                else if (n - this.stallStartTime >= 1000L) {
                    this.state = 2;
                    this.stallStartTime = -1L;
                    this.allowAction = true;
                }
            }
            else {
                this.stallStartTime = -1L;
            }
            return 1;
        }
        else {
            // Re-enables evaluatePending once allowActionAt passes, with a fresh window.
            if (!this.allowAction && n >= this.allowActionAt) {
                this.allowAction = true;
                this.allowActionAt = 0L;
                this.resetLowWindow();
            }
            // Same two-sample, 20 ms rule as in cooldown, but recovering stays unset here.
            if (this.lastPosition < -25000L) {
                this.resetCounters();
                this.resetLowWindow();
                if (n < this.resumeThreshold) {
                    return 1;
                }
                if (this.lowWindowStart < 0L) {
                    this.lowWindowStart = n;
                }
                if (++this.lowCount >= 2 && n - this.lowWindowStart >= 20L) {
                    this.resetTimers();
                    this.state = 4;
                    this.deferUntil = n + 50L;
                    return 2;
                }
                return 1;
            }
            else {
                this.resetTimers();
                // A sample in -25000..-20000 closes any sustained run and returns to state 2. It
                // still falls through to the branch below, which returns 1 for it.
                if (this.lastPosition < -20000L) {
                    this.resetCounters();
                    this.state = 2;
                }
                if (this.lastPosition >= 180000L) {
                    this.recoverStart = -1L;
                    return this.checkSustained(n, 80L) ? 4 : 1;
                }
                if (this.lastPosition >= 120000L) {
                    this.recoverStart = -1L;
                    final boolean checkSustained2 = this.checkSustained(n, this.useLongWindow ? 750L : 250L);
                    int n3 = 1;
                    if (checkSustained2) {
                        if (b) {
                            this.deferredFlag = true;
                        }
                        else {
                            n3 = 4;
                        }
                    }
                    // Only a returned 4 stops here. A deferred or unfinished run still feeds
                    // evaluatePending, which can return 3.
                    if (n3 == 4) {
                        return n3;
                    }
                    return this.evaluatePending(n, isStarting);
                }
                else if (this.lastPosition > 80000L) {
                    this.recoverStart = -1L;
                    this.state = ((this.lowBufferStart < 0L) ? 2 : 3);
                    return this.evaluatePending(n, isStarting);
                }
                else {
                    // Once a sustained run has opened, positionMs must stay at or below 80000 for
                    // 250 ms before the run is dropped and state returns to 2.
                    if (this.lowBufferStart >= 0L) {
                        if (this.recoverStart < 0L) {
                            this.recoverStart = n;
                        }
                        if (n - this.recoverStart < 250L) {
                            this.resetLowWindow();
                            this.state = 3;
                            return 1;
                        }
                    }
                    this.resetCounters();
                    this.resetLowWindow();
                    this.state = 2;
                    return 1;
                }
            }
        }
    }

    /**
     * resumeThreshold becomes n + 500, while holdUntil is only ever extended. E.g. holdUntil 11500
     * from resetForStartup(10000) survives enterCooldown(10200), whose resumeThreshold is 10700.
     */
    public void enterCooldown(final long n) {
        final long n2 = Math.max(0L, n) + 500L;
        this.state = 6;
        this.holdUntil = Math.max(this.holdUntil, n2);
        this.stallStartTime = -1L;
        this.recovering = false;
        this.deferUntil = 0L;
        this.resumeThreshold = n2;
        this.resetTimers();
    }

    /**
     * With useLongWindow true, calls at 0, 200 and 350 ms return 3 on the third. allowAction then
     * stays false until 1350.
     */
    public int evaluatePending(long start, final boolean suppress) {
        // Nothing happens while actions are disabled.
        if (!this.enabled) {
            return 1;
        }

        // Block execution if action is temporarily disallowed.
        if (!this.allowAction) {
            return 1;
        }

        // Initialize the pending window timer on first entry.
        if (this.pendingStart < 0L) {
            this.pendingStart = start;
        }

        // Increment pending sample count for this evaluation window.
        ++this.pendingCount;

        // Choose pending window duration based on quality mode.
        long windowMs = this.useLongWindow ? PENDING_WINDOW_LONG_MS : PENDING_WINDOW_SHORT_MS;

        // Do not trigger transition until enough samples and elapsed time are accumulated.
        if (this.pendingCount >= RECOVERY_TRIGGER_COUNT && start - this.pendingStart >= windowMs) {

            // The caller asked to hold the transition back.
            if (suppress) {
                // The window is left full, so the next unsuppressed call past the threshold
                // returns 3 at once.
                return 1;
            }

            // Finalize pending window.
            this.resetLowWindow();

            // Enter state transition and block further actions for a while.
            if (this.allowAction) {
                this.allowAction = false;
                this.allowActionAt = Math.max(0L, start) + FALLBACK_COOLDOWN_MS;
                this.stallStartTime = -1L;
                return 3;
            }
        }

        // Continue accumulating samples.
        return 1;
    }

    /**
     * n is the span required. The first call opens the run and sets state 3; the third or later
     * call at least n ms after it sets 5 and returns true. E.g. calls at 0, 40 and 80 with n 80
     * succeed on the third.
     */
    public boolean checkSustained(final long start, final long n) {
        if (!this.enabled) {
            return false;
        }
        if (this.lowBufferStart < 0L) {
            this.lowBufferStart = start;
        }
        ++this.consecutiveCount;
        this.state = 3;
        if (this.consecutiveCount >= 3 && start - this.lowBufferStart >= n) {
            this.state = 5;
            this.consecutiveCount = 0;
            this.lowBufferStart = -1L;
            return true;
        }
        return false;
    }

    /**
     * Lets time alone move the machine: idle becomes 2 at startThreshold, and state 4 enters
     * cooldown at deferUntil, without waiting for a sample.
     */
    public synchronized void onTime(final long nowMs) {
        if (this.state == 1 && Math.max(0L, nowMs) >= this.startThreshold) {
            this.state = 2;
        }
        if (this.state == 4 && Math.max(0L, nowMs) >= this.deferUntil) {
            this.enterCooldown(Math.max(0L, nowMs));
        }
        this.publishedState = this.state;
    }

    /**
     * Enters cooldown with actions blocked: start 10000 gives resumeThreshold 10500 and holdUntil
     * 11500. Unlike enterCooldown, this replaces holdUntil rather than extending it.
     */
    public synchronized void resetForStartup(final long start) {
        this.state = 6;
        this.consecutiveCount = 0;
        this.lowBufferStart = -1L;
        this.recoverStart = -1L;
        this.resetLowWindow();
        this.resetTimers();
        this.deferUntil = 0L;
        this.recovering = false;
        this.resumeThreshold = Math.max(0L, start) + 500L;
        this.allowAction = false;
        this.deferredFlag = false;
        this.stallStartTime = -1L;
        this.holdUntil = Math.max(0L, start) + 1500L;
        this.publishedState = this.state;
    }

    public synchronized void restart(final long start) {
        this.resetForStartup(start);
    }

    /**
     * States 3 and 4 go to 6 if recovering was set, otherwise to 2; other states are kept.
     * recovering is cleared only after it has been read.
     */
    public synchronized void resetSoft() {
        this.deferredFlag = false;
        this.resetCounters();
        this.resetLowWindow();
        this.resetTimers();
        if (this.state == 3 || this.state == 4) {
            this.state = this.recovering ? 6 : 2;
        }
        this.deferUntil = 0L;
        this.recovering = false;
        this.publishedState = this.state;
    }

    public synchronized void resetToIdle(final long n) {
        this.state = 1;
        this.startThreshold = Math.max(0L, n) + 300L;
        this.holdUntil = 0L;
        this.stallStartTime = -1L;
        this.lastPosition = 0L;
        this.consecutiveCount = 0;
        this.lowBufferStart = -1L;
        this.recoverStart = -1L;
        this.resetLowWindow();
        this.resetTimers();
        this.deferUntil = 0L;
        this.recovering = false;
        this.resumeThreshold = 0L;
        this.allowAction = true;
        this.allowActionAt = 0L;
        this.deferredFlag = false;
        this.publishedState = this.state;
    }

    public synchronized boolean isHoldingLead() {
        return this.state == 4;
    }

    // ---------------------------------------------------------------------------------------
    // Playback-head stall detection (the audio pipeline's stallRecovery / clockSync roles).

    /** How long the head may stand still while playing before a stall is reported. */
    public static final long HEAD_STALL_MS = 200L;

    /** Bumped by each flush; updates carrying an older epoch are ignored. */
    public long epoch;

    /** Whether a stall is being recovered by playing faster than real time. */
    public boolean fastRecovery;

    /**
     * Frame count from the last accepted update; -1 before the first one and after a flush.
     */
    public long lastHeadFrames = -1L;

    /**
     * Time the head was first seen at lastHeadFrames while playing; -1 when not playing.
     */
    public long headStillSinceMs = -1L;

    /**
     * Stops update from returning true more than once in the same still period.
     */
    public boolean stallReported;

    /** Set when the head moved again after a reported stall; read once by isRecovering. */
    public boolean headRecovered;

    /** After a flush: a new epoch, no head history, no stall. */
    public synchronized void resetAfterFlush(long nowMs) {
        // Incrementing epoch makes every update carrying the old value return false. resetToIdle
        // also restarts the evaluate side.
        epoch++;
        lastHeadFrames = -1L;
        headStillSinceMs = -1L;
        stallReported = false;
        headRecovered = false;
        fastRecovery = false;
        resetToIdle(nowMs);
    }

    /**
     * Feeds one playback-head reading. Returns true once per stall: when the head has not moved for
     * HEAD_STALL_MS while playing. A moving head ends the stall and marks the machine recovering.
     */
    public synchronized boolean update(long epoch, long headFrames, long nowMs, boolean playing, boolean reset) {
        // Readings tagged before the last flush change no field.
        if (epoch != this.epoch) {
            return false;
        }
        // Movement, a reset, a pause or missing history starts a new still period instead of
        // counting toward a stall.
        if (reset || !playing || lastHeadFrames < 0 || headFrames != lastHeadFrames) {
            // Only forward movement after a reported stall counts as recovery. A reset or a
            // backward jump just clears the stall.
            if (stallReported && playing && !reset && headFrames > lastHeadFrames) {
                headRecovered = true;
            }
            if (reset || !playing || headFrames != lastHeadFrames) {
                stallReported = false;
            }
            lastHeadFrames = headFrames;
            // A paused reading leaves no start time, so the next playing reading only starts the
            // timer.
            headStillSinceMs = playing ? nowMs : -1L;
            return false;
        }
        if (headStillSinceMs < 0) {
            headStillSinceMs = nowMs;
            return false;
        }
        // E.g. frames 4800 first seen at 1000 ms and still 4800 at 1200 ms return true. Later
        // equal readings return false until the head moves.
        if (!stallReported && nowMs - headStillSinceMs >= HEAD_STALL_MS) {
            stallReported = true;
            headRecovered = false;
            return true;
        }
        return false;
    }

    /** True once after the head moved again following a reported stall. */
    public synchronized boolean isRecovering() {
        // Reading clears the flag, so another call returns false until a new recovery is seen.
        boolean value = headRecovered;
        headRecovered = false;
        return value;
    }
}
