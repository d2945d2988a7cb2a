/*
 * Runs a stall-detection and recovery state machine for media playback, in an audio-only mode or a
 * video mode chosen at construction. Callers feed it progress samples through updatePresentation
 * and gate updates through updateVideoGate, and ask shouldStartRecovery, canProceed, canDrop and
 * isGateHeld what to do next. startRecovery sets draining and opens a window at recoveryAtUs;
 * updatePresentation closes the window only while waitingProgress is set, then starts a 1.5 s
 * cooldown. Almost every query first calls checkProgressDeadline, which throws once a window has
 * stayed open past 1.5 s. All state is public and mutable; only the two recovery flags are
 * volatile.
 */
package com.pelvilia.receiver.airplay;

import java.util.Objects;

/**
 * Times are microsecond counts, and -1 in a time field means "not set".
 */
public final class PlaybackRecoveryTracker {
    /**
     * Upper bound on the duration that shouldRecover accepts from an error report.
     */
    private static final int LATE_AUDIO_US = 500000;
    /**
     * Window of 100 ms within which a sample's clock reading counts as current.
     */
    private static final int REALTIME_US = 100000;

    /**
     * Fixed per instance; in audio mode the gate and state updates do nothing and cooldown never
     * counts in isInCooldown.
     */
    public final boolean videoMode;

    public long candidateSinceUs = -1;
    public long recoveryAtUs = -1;
    public long lastStallUs = -1;
    public long progressUs = -1;
    public long progressTargetUs = -1;
    public long lastUpdateUs = -1;
    public long gateKey = -1;
    public long videoGateUs;
    public long gateBaseUs;
    public PresentationTime state = PresentationTime.UNSET;
    public long floorUs;
    public long advancedAtUs = -1;
    public boolean audioFresh;
    public boolean videoGated;
    public int stallCount;
    public int catchUpCount;
    public long lastInputUs = -1;
    public long lastFrameUs;
    public long lastSeenUs;
    public volatile boolean waitingProgress;
    public volatile boolean draining;
    public long lastDrainUs;
    public boolean upgradePending;
    public boolean softUpgrade;
    public long cooldownUntilUs;
    public int recoveryAttempts;
    public int pendingChecks;
    public long rawAudioPts = -1;
    public long rawAudioTimeUs;
    public long stalledSinceUs = -1;
    public long expiryUs = -1;
    public long expiryAnchorUs = -1;
    public int expiryCount;
    public final long[] progressSamples = new long[5];
    public final long[] audioSamples = new long[5];
    public final long[] timeSamples = new long[5];

    public long lastAdvanceUs;
    public long checkedAtUs = -1;
    public long leaseUs = -1;
    // Output-side state that MirrorMediaSession keeps here: the measured output latency, the lead
    // samples behind it (audioSamples/timeSamples/progressSamples), trims, stalls and resets.
    public long latencyUs;
    public long lastCorrectionNs;
    public long lastSampleNs;
    public long lastTrimCount;
    public long lastTrimUs = -1;
    public long stallStartUs = -1;
    public long outputEventUs;
    public long lastPcmPtsUs = -1;
    public long lastResetUs = -1;
    public int leadIndex;
    public int leadCount;
    public int pollMode;
    public boolean resetDone;
    public boolean resetPending;
    public boolean awaitingOutput;
    public boolean outputFlowing;
    public boolean stalled;

    public PlaybackRecoveryTracker(boolean videoMode) {
        this.videoMode = videoMode;
    }

    /**
     * Both conditions must hold: value lies within 500 s below to 1 s above rawUs/1000, and
     * receiveUs is no more than 100 ms past it. Example: value 2000000, rawUs 2050000000,
     * receiveUs 2100000 gives rawMs 2050000, gaps of 50000 and 50000, so true.
     */
    public static boolean isTimestampPlausible(long value, long rawUs, long receiveUs) {
        if (value < 0 || rawUs <= 0) {
            return false;
        }
        long rawMs = rawUs / 1000;
        return value <= rawMs + 1000 &&
                rawMs - value <= 500000 &&
                rawMs <= receiveUs &&
                receiveUs - rawMs <= REALTIME_US;
    }

    /**
     * Example: anchorUs 1000000 and durationUs 200000 end at 1200000; receiveUs 1300000 needs the
     * end before 1220000, so true, while receiveUs 1250000 gives false.
     */
    public static boolean shouldRecover(
            int errorState,
            long time,
            long floorUs,
            long anchorUs,
            long durationUs,
            long receiveUs) {
        if (time <= floorUs) {
            return false;
        }
        // Any report other than codes 4 or 17 with a sane duration and anchor counts as
        // recoverable at once; the overflow guard keeps anchorUs + durationUs below
        // Long.MAX_VALUE.
        if (!(errorState == 4 || errorState == 17) ||
                durationUs <= 0 ||
                durationUs > LATE_AUDIO_US ||
                anchorUs < 0 ||
                anchorUs > Long.MAX_VALUE - durationUs ||
                anchorUs - receiveUs > 500000) {
            return true;
        }
        return anchorUs + durationUs < receiveUs - 80000;
    }

    /**
     * Debounces: a call that is not recoverable clears the candidate run. Example: recoverable
     * calls at 0, 40000 and 80000 reach three checks spanning 80 ms, so the third starts recovery.
     */
    public boolean shouldStartRecovery(long time, boolean recoverable) {
        checkProgressDeadline(time);
        if (draining || waitingProgress || time < cooldownUntilUs) {
            return false;
        }
        if (!recoverable) {
            candidateSinceUs = -1;
            pendingChecks = 0;
            return false;
        }
        // In audio mode any recoverable call breaks the stable run that updatePresentation uses to
        // clear recoveryAttempts.
        if (!videoMode) {
            lastStallUs = -1;
        }
        if (candidateSinceUs < 0) {
            candidateSinceUs = time;
        }
        pendingChecks++;
        return pendingChecks >= 3 && time - candidateSinceUs >= 80000 && tryStartRecovery(time);
    }

    public boolean tryStartRecovery(long time) {
        checkProgressDeadline(time);
        if (draining || waitingProgress || time < cooldownUntilUs) {
            return false;
        }
        startRecovery(time);
        return true;
    }

    /**
     * Throws on a fourth start unless updatePresentation has seen a full second of stable
     * progress, or reset ran, to clear recoveryAttempts in between.
     */
    public void startRecovery(long time) {
        recoveryAttempts++;
        if (recoveryAttempts > 3) {
            throw new AirPlayStateException("audio recovery did not converge");
        }
        recoveryAtUs = time;
        floorUs = time;
        leaseUs = -1;
        state = PresentationTime.UNSET;
        upgradePending = false;
        softUpgrade = false;
        expiryAnchorUs = -1;
        expiryCount = 0;
        checkedAtUs = -1;
        // A gated video keeps its gate base as the drain gate; otherwise 0 disables the gate.
        videoGateUs = videoGated ? gateBaseUs : 0;
        draining = true;
        waitingProgress = false;
        candidateSinceUs = -1;
        pendingChecks = 0;
        lastStallUs = -1;
        catchUpCount = 0;
        stallCount = 0;
        lastInputUs = -1;
    }

    /**
     * Example: floorUs 1000000, inputUs 900000 gives a floor of 920000 in video mode but 1000000
     * in audio mode, where the 80 ms slack applies only to the input.
     */
    public boolean canProceed(long outputUs, long inputUs) {
        checkProgressDeadline(inputUs);
        long floor = videoMode ? Math.max(floorUs, inputUs) - 80000 : Math.max(floorUs, inputUs - 80000);
        return !draining || outputUs >= floor;
    }

    // True while the given time is still ahead of the active video gate.
    public boolean isGateClear(long timeUs) {
        if (videoGateUs <= 0 || timeUs >= videoGateUs) {
            // Past or without a gate, true is kept only when leaseUs and gateKey are both 0 and
            // timeUs is negative.
            if (leaseUs != gateKey || 0 != gateKey || timeUs >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new key restarts gating and clears state; a repeat key can only fill a missing base. While
     * recovering, the gate moves only earlier: the smaller of the current gate and the base wins,
     * and the base follows it.
     */
    public void updateVideoGate(long key, long baseUs, boolean released) {
        if (!videoMode) {
            return;
        }
        if (key != gateKey) {
            gateKey = key;
            gateBaseUs = baseUs;
            videoGated = !released;
            state = PresentationTime.UNSET;
        } else if (gateBaseUs == 0 && videoGated) {
            gateBaseUs = baseUs;
        }
        if (released) {
            videoGated = false;
        }
        if (isRecovering() && videoGated && gateBaseUs > 0) {
            videoGateUs = videoGateUs == 0 ? gateBaseUs : Math.min(videoGateUs, gateBaseUs);
            gateBaseUs = videoGateUs;
        }
    }

    /**
     * Throws NullPointerException for a null presentation only during recovery on the current gate
     * key; state ends UNSET either way.
     */
    public void updateState(long key, PresentationTime presentation) {
        if (!videoMode) {
            return;
        }
        if (isRecovering() && key == gateKey) {
            Objects.requireNonNull(presentation);
        }
        state = PresentationTime.UNSET;
    }

    public boolean isRecovering() {
        return draining || waitingProgress;
    }

    public boolean isInCooldown(long time) {
        return videoMode && time < cooldownUntilUs;
    }

    /**
     * Draining alone permits a drop once the window is 500 ms old; while only waitingProgress is
     * set, every check below must pass: three expiries, a recent expiry after the last advance, a
     * current audio clock, a 500 ms stall, and 500 ms since the later of recovery start and last
     * advance.
     */
    public boolean canDrop(long nowUs) {
        checkProgressDeadline(nowUs);
        if (!videoMode || !softUpgrade || !isRecovering() || nowUs - recoveryAtUs < 500000 || isInCooldown(nowUs)) {
            return false;
        }
        if (draining) {
            return true;
        }
        if (expiryCount < 3 || nowUs - expiryAnchorUs < 80000) {
            return false;
        }
        if (expiryUs < advancedAtUs || nowUs - expiryUs > 100000 || rawAudioPts < 0) {
            return false;
        }
        if (rawAudioTimeUs <= 0) {
            return false;
        }
        // rawAudioTimeUs holds the audioTimeNs argument unchanged, hence the division here.
        long rawAudioMs = rawAudioTimeUs / 1000;
        if (rawAudioMs > nowUs || nowUs - rawAudioMs > 100000) {
            return false;
        }
        if (stalledSinceUs < 0 || nowUs - stalledSinceUs < 500000) {
            return false;
        }
        long anchorUs = Math.max(recoveryAtUs, advancedAtUs);
        return nowUs - anchorUs >= 500000;
    }

    /**
     * Audio mode checks the deadline before taking the sample; video mode checks after, so a fresh
     * advance in this sample can exempt it.
     */
    public void updatePresentation(long audioUs, long audioTimeNs, long targetUs, long targetTimeNs,
                                   boolean skipTargetCheck, boolean targetTimestamped, long nowUs) {
        if (!videoMode) {
            checkProgressDeadline(nowUs);
        }
        boolean targetReady = true;
        if (videoMode) {
            long audioTimeUs = audioTimeNs / 1000;
            boolean fresh = audioUs >= 0 && audioTimeNs > 0 && audioTimeUs <= nowUs && nowUs - audioTimeUs <= REALTIME_US;
            boolean alive = rawAudioPts >= 0 && lastUpdateUs >= 0 && nowUs >= lastUpdateUs && nowUs - lastUpdateUs <= REALTIME_US;
            // stalledSinceUs survives only while a fresh sample repeats progressUs and updates
            // keep arriving within 100 ms; a moving position restarts it, anything else clears it.
            if (fresh && audioUs >= progressUs) {
                if (!alive || audioUs != progressUs || stalledSinceUs < 0) {
                    stalledSinceUs = nowUs;
                }
            } else {
                stalledSinceUs = -1;
            }
        }
        rawAudioPts = audioUs;
        rawAudioTimeUs = audioTimeNs;
        if (videoMode && lastUpdateUs >= 0 && nowUs - lastUpdateUs > 500000) {
            lastStallUs = -1;
        }
        long previousProgressUs = progressUs;
        // An advance counts only if its timestamp is not older than the recovery start, and it
        // restarts expiry counting.
        if (audioUs > previousProgressUs && audioTimeNs / 1000 >= recoveryAtUs) {
            advancedAtUs = nowUs;
            expiryAnchorUs = -1;
            expiryCount = 0;
        }
        // Video progress never moves backwards; audio takes each sample as given.
        progressUs = videoMode ? Math.max(previousProgressUs, audioUs) : audioUs;
        progressTargetUs = targetUs;
        lastUpdateUs = nowUs;

        boolean fresh;
        if (audioUs >= floorUs && audioTimeNs / 1000 >= recoveryAtUs) {
            if (videoMode) {
                fresh = audioUs >= nowUs - 500000 && advancedAtUs >= recoveryAtUs && nowUs - advancedAtUs <= REALTIME_US;
            } else {
                fresh = true;
            }
        } else {
            fresh = false;
        }
        audioFresh = fresh;
        // The conditional binds to videoMode && targetTimestamped, so timestamped video targets
        // need a plausible timestamp and all others must lie within 80 ms below floorUs; both need
        // a timestamp from after recovery began.
        if (!skipTargetCheck && (videoGated || (videoMode && targetTimestamped
                ? !isTimestampPlausible(targetUs, targetTimeNs, nowUs) || targetTimeNs / 1000 < recoveryAtUs
                : targetUs < floorUs - 80000 || targetTimeNs / 1000 < recoveryAtUs))) {
            targetReady = false;
        }
        if (videoMode) {
            checkProgressDeadline(nowUs);
        }
        // Leaving recovery disarms the deadline by clearing recoveryAtUs and starts the stable run
        // used below.
        if (waitingProgress && fresh && targetReady) {
            waitingProgress = false;
            recoveryAtUs = -1;
            cooldownUntilUs = nowUs + 1500000;
            lastStallUs = nowUs;
        } else if (!draining && !waitingProgress && fresh && (targetReady || videoMode && targetTimestamped)) {
            if (lastStallUs < 0) lastStallUs = nowUs;
            // After one second of stable progress the attempt budget of startRecovery refills.
            if (nowUs - lastStallUs >= 1000000) recoveryAttempts = 0;
        } else if (!draining && !waitingProgress) {
            // Video mode keeps the stable run through a non-fresh sample if audio advanced within
            // 500 ms and the position is not more than 500 ms behind now.
            if (videoMode && advancedAtUs >= 0 && nowUs - advancedAtUs <= 500000
                    && (audioUs < 0 || audioUs >= nowUs - 500000)) {
                return;
            }
            lastStallUs = -1;
        }
    }

    public boolean isGateHeld(long nowUs) {
        // Holds only more than 1.5 s into a wait with the gate clear and no audio advance in the
        // last 100 ms.
        if (!videoMode || !waitingProgress || recoveryAtUs < 0 || nowUs - recoveryAtUs <= 1500000 || !isGateClear(nowUs)) {
            return false;
        }
        if (audioFresh && advancedAtUs >= recoveryAtUs && nowUs - advancedAtUs <= 100000) {
            return false;
        }
        return true;
    }

    public void checkProgressDeadline(long nowUs) {
        // Example: recoveryAtUs 1000000 and nowUs 2600000 are 1600000 apart, over 1.5 s, so this
        // call throws unless the exemption below applies.
        if (recoveryAtUs < 0 || nowUs - recoveryAtUs <= 1500000) {
            return;
        }
        if (videoMode && waitingProgress && isGateClear(nowUs) && audioFresh
                && advancedAtUs >= recoveryAtUs && nowUs - advancedAtUs <= 100000) {
            return;
        }
        checkedAtUs = nowUs;
        // Recent audio progress points at video as the stuck side, so a different exception type
        // tells callers which stream missed the deadline.
        if (audioFresh && advancedAtUs >= recoveryAtUs && nowUs - advancedAtUs <= 100000) {
            throw new IllegalStateException("video recovery progress deadline exceeded");
        }
        throw new AirPlayStateException("audio recovery progress deadline exceeded");
    }

    /**
     * floorUs and cooldownUntilUs return to 0 rather than -1; the sample arrays, pollMode, the Ns
     * fields, lastTrimCount and lastResetUs keep their values.
     */
    public void reset() {
        lastStallUs = -1;
        recoveryAtUs = -1;
        candidateSinceUs = -1;
        floorUs = 0;
        cooldownUntilUs = 0;
        recoveryAttempts = 0;
        pendingChecks = 0;
        lastUpdateUs = -1;
        progressTargetUs = -1;
        progressUs = -1;
        leaseUs = -1;
        gateKey = -1;
        videoGateUs = 0;
        gateBaseUs = 0;
        state = PresentationTime.UNSET;
        advancedAtUs = -1;
        audioFresh = false;
        videoGated = false;
        lastAdvanceUs = 0;
        stallCount = 0;
        catchUpCount = 0;
        lastInputUs = -1;
        lastFrameUs = 0;
        lastSeenUs = 0;
        waitingProgress = false;
        draining = false;
        upgradePending = false;
        softUpgrade = false;
        lastDrainUs = 0;
        expiryUs = -1;
        expiryAnchorUs = -1;
        expiryCount = 0;
        rawAudioPts = -1;
        rawAudioTimeUs = 0;
        stalledSinceUs = -1;
        checkedAtUs = -1;
        latencyUs = 0;
        lastTrimUs = -1;
        stallStartUs = -1;
        outputEventUs = 0;
        lastPcmPtsUs = -1;
        leadIndex = 0;
        leadCount = 0;
        resetDone = false;
        resetPending = false;
        awaitingOutput = false;
        outputFlowing = false;
        stalled = false;
    }

    /** A legacy tracker inside its grace window keeps the window open for another 1.5 s. */
    public void extendGrace(long nowUs) {
        // Overwrites the cooldown from nowUs, so a later end already set is pulled in.
        cooldownUntilUs = nowUs + 1500000;
    }

    /**
     * DRAINING wins over WAITING_PROGRESS when both flags are set; rawAudio prints the stored
     * clock divided by 1000, and the lease segment wraps state.timeUs in fixed text.
     */
    public String describe() {
        StringBuilder text = new StringBuilder(160);
        text.append("recovery=").append(draining ? "DRAINING" : waitingProgress ? "WAITING_PROGRESS" : "MONITORING")
                .append(" recoveryAtUs=").append(recoveryAtUs)
                .append(" floorUs=").append(floorUs)
                .append(" cooldownUntilUs=").append(cooldownUntilUs)
                .append(" attempts=").append(recoveryAttempts)
                .append(" progressUs=").append(progressUs).append('/').append(progressTargetUs)
                .append('@').append(lastUpdateUs)
                .append(" rawAudio=").append(rawAudioPts).append('@').append(rawAudioTimeUs / 1000)
                .append(" audioFresh=").append(audioFresh)
                .append(" advancedAtUs=").append(advancedAtUs)
                .append(" stalledSinceUs=").append(stalledSinceUs)
                .append(" checkedAtUs=").append(checkedAtUs)
                .append(" softUpgrade=").append(softUpgrade)
                .append(" expiry=").append(expiryCount).append('@').append(expiryAnchorUs).append('/').append(expiryUs)
                .append(" videoGate=").append(gateKey).append('/').append(videoGated).append('@').append(videoGateUs)
                .append(" lease=").append(leaseUs).append("/0@0/")
                .append(state.timeUs)
                .append("/-1");
        return text.toString();
    }
}
