/*
 * Tracks a playback recovery state machine in microsecond timestamps, with every method
 * synchronized on the instance. Callers report activity through recordPosition, recordReceive and
 * recordKeyframe, escalate with requestFreshIdr, requestFlush and requestRecreate, and clear
 * escalation with markRecovered or completeProbe. decideAction turns the stored timestamps into a
 * code: 1 to wait, 2 from TRACKING, 3 from WAIT_FRESH_IDR, and 5 from the higher states or when a
 * pending action has stayed pending too long. stateName is a separate label that can also read
 * RECOVERED, PROBING or TERMINAL. Zero means unset for timestamps, so setters clamp stored times
 * to at least 1.
 */
package app.playback;

/** Explicit playback state controller with deadline-based recovery actions. */
public final class StateTracker {
    static final int TRACKING = 0;
    static final int WAIT_FRESH_IDR = 1;
    static final int FLUSH_PENDING = 2;
    static final int RECREATE_PENDING = 3;

    public final long minIntervalUs;
    public final long minWaitUs;
    public final long freshWaitUs;
    public final long probeWaitUs;
    public long firstSeenUs;
    public long stableThresholdUs;
    public long freshTimeUs;
    public long lastSeenUs;
    public long lastActionUs;
    public long lastProbeUs;
    public long recoveredAtUs;
    public long maxPositionUs;
    public long quietUntilUs;
    public long recoveryTimeUs;
    public long deadlineUs;
    public long keyDurationUs;
    public long pendingSinceUs;
    public long lastSampleIndex = -1;
    public long transitionCount;
    public int state = TRACKING;
    public boolean actionPending;
    public String stateName = "TRACKING";

    public StateTracker(long minIntervalUs, long minWaitUs, long freshWaitUs, long probeWaitUs) {
        // Floors keep the minimum interval at 250 µs and make the fresh and probe waits no shorter
        // than the minimum wait.
        this.minIntervalUs = Math.max(250, minIntervalUs);
        this.minWaitUs = Math.max(1, minWaitUs);
        this.freshWaitUs = Math.max(this.minWaitUs, freshWaitUs);
        this.probeWaitUs = Math.max(this.minWaitUs, probeWaitUs);
    }

    public final synchronized int getState() {
        return state;
    }

    public final synchronized void recordPosition(long positionUs, long nowUs) {
        maxPositionUs = Math.max(maxPositionUs, positionUs);
        if (firstSeenUs <= 0) firstSeenUs = Math.max(1, nowUs);
        lastSeenUs = Math.max(1, nowUs);
    }

    /** Notes that input arrived, without a position. */
    public final synchronized void recordReceive(long nowUs) {
        if (firstSeenUs <= 0) firstSeenUs = Math.max(1, nowUs);
        lastSeenUs = Math.max(1, nowUs);
    }

    public final synchronized void recordKeyframe(long sampleIndex, long durationUs) {
        // Only a higher sample index updates the key duration, so repeated or older keyframes are
        // ignored.
        if (sampleIndex > lastSampleIndex) {
            lastSampleIndex = sampleIndex;
            keyDurationUs = Math.max(1, durationUs);
        }
    }

    public final synchronized void setStableThresholdUs(long thresholdUs) {
        stableThresholdUs = Math.max(1, thresholdUs);
    }

    public final synchronized void requestFlush(long nowUs) {
        // transitionCount only counts leaving TRACKING; Math.max means a request never lowers a
        // higher state.
        if (state == TRACKING) transitionCount++;
        state = Math.max(state, FLUSH_PENDING);
        stateName = state == RECREATE_PENDING ? "RECREATE_PENDING" : "FLUSH_PENDING";
        actionPending = true;
        pendingSinceUs = Math.max(1, nowUs);
    }

    public final synchronized void requestRecreate(long holdUs) {
        if (state == TRACKING) transitionCount++;
        state = Math.max(state, RECREATE_PENDING);
        stateName = "RECREATE_PENDING";
        actionPending = true;
        // The argument is stored as the pending start time that decideAction measures against.
        pendingSinceUs = Math.max(1, holdUs);
    }

    public final synchronized void markRecovered(long freshTimeUs, long nowUs) {
        recoveryTimeUs = Math.max(recoveryTimeUs, freshTimeUs);
        recoveredAtUs = Math.max(1, nowUs);
        // The RECOVERED label appears only if the tracker had escalated; clearing lastActionUs
        // lets the next decision act without waiting on the last action.
        stateName = state > TRACKING ? "RECOVERED" : "TRACKING";
        state = TRACKING;
        actionPending = false;
        lastActionUs = 0;
        pendingSinceUs = 0;
    }

    public final synchronized boolean requestFreshIdr(long nowUs) {
        // Refused while any escalation is in progress, so it only starts from TRACKING.
        if (state > TRACKING) return false;
        transitionCount++;
        state = WAIT_FRESH_IDR;
        stateName = "WAIT_FRESH_IDR";
        actionPending = true;
        pendingSinceUs = Math.max(1, nowUs);
        return true;
    }

    public final synchronized void setFreshTimeUs(long durationUs) {
        freshTimeUs = Math.max(1, durationUs);
        // A fresh time turns the RECOVERED label back into TRACKING without touching state.
        if ("RECOVERED".equals(stateName)) stateName = "TRACKING";
    }

    public final synchronized boolean isActionPending() {
        return actionPending;
    }

    public final synchronized void updatePending(long rctsUs) {
        // Only an outstanding action has its start time refreshed.
        if (!actionPending) return;
        pendingSinceUs = Math.max(1, rctsUs);
    }

    /**
     * Clears the pending flag but leaves state unchanged; setting lastActionUs throttles the next
     * action by the wait periods in decideAction.
     */
    public final synchronized void completeProbe(long positionUs, long nowUs) {
        actionPending = false;
        pendingSinceUs = 0;
        maxPositionUs = Math.max(maxPositionUs, positionUs);
        lastSeenUs = Math.max(1, nowUs);
        if (state == WAIT_FRESH_IDR) stateName = "PROBING";
        lastActionUs = Math.max(1, nowUs);
    }

    public final synchronized int decideAction(long nowUs) {
        if (actionPending) {
            // A pending action keeps waiting unless there was an earlier recovery, the fresh time
            // is after the pending start, and it has been pending at least four minimum intervals
            // (1000 µs at the 250 µs floor); then it gives up with 5.
            if (recoveredAtUs <= 0 || freshTimeUs <= pendingSinceUs
                    || nowUs - pendingSinceUs < minIntervalUs * 4) return 1;
            actionPending = false;
            pendingSinceUs = 0;
            stateName = "TERMINAL";
            return 5;
        }
        // Before any recovery or stable threshold, the tracker waits freshWaitUs after first
        // seeing input.
        if (stableThresholdUs <= 0 && recoveredAtUs <= 0 && firstSeenUs > 0
                && nowUs - firstSeenUs < freshWaitUs) return 1;
        long recovered = recoveredAtUs;
        boolean probing = recovered > 0 && deadlineUs > nowUs;
        // While deadlineUs is in the future after a recovery, keyDurationUs can raise the
        // reference time.
        if (probing) recovered = Math.max(recovered, keyDurationUs);
        if (!probing && nowUs < quietUntilUs) return 1;
        // Action is needed only if input arrived after the reference time, or there has been no
        // recovery.
        boolean needed = lastSeenUs > 0 && (recovered <= 0 || lastSeenUs > recovered);
        long freshWait = stableThresholdUs <= 0 && recoveredAtUs <= 0 ? freshWaitUs : minWaitUs;
        // Acting also requires a minimum interval since recovery or first sight, the chosen wait
        // since the last action, and either a threshold below the last action time or probeWaitUs
        // elapsed.
        if (needed && (recoveredAtUs > 0 ? nowUs - recovered >= minIntervalUs : nowUs - firstSeenUs >= minIntervalUs)
                && (lastActionUs <= 0 || nowUs - lastActionUs >= freshWait)
                && (lastActionUs <= 0 || stableThresholdUs < lastActionUs
                || nowUs - lastActionUs >= probeWaitUs)) {
            lastActionUs = nowUs;
            // FLUSH_PENDING and RECREATE_PENDING both map to 5 and mark the label TERMINAL.
            int action = state == TRACKING ? 2 : state == WAIT_FRESH_IDR ? 3 : 5;
            if (action == 5) stateName = "TERMINAL";
            return action;
        }
        return 1;
    }

    public final synchronized long getTransitionCount() {
        return transitionCount;
    }

    public final synchronized void reset() {
        firstSeenUs = 0;
        stableThresholdUs = 0;
        freshTimeUs = 0;
        lastSeenUs = 0;
        lastActionUs = 0;
        recoveredAtUs = 0;
        quietUntilUs = 0;
        maxPositionUs = 0;
        recoveryTimeUs = 0;
        deadlineUs = 0;
        keyDurationUs = 0;
        pendingSinceUs = 0;
        lastSampleIndex = -1;
        // The transition count is also cleared, so counts restart after a reset.
        transitionCount = 0;
        state = TRACKING;
        actionPending = false;
        stateName = "TRACKING";
    }
}
