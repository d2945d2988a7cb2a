/*
 * Keeps one current LoadSlot and the rules for moving it forward. createSlot issues slots with
 * increasing ids and refuses positive times earlier than any seen; tryStart marks the current slot
 * started; trySetState or finishDeferred move a started slot out of state 0. A slot that is no
 * longer current fails every check, so stale callers get false. chainReplacement swaps a state-1
 * slot for a started successor linked back to it.
 */
package com.pelvilia.receiver.player.exolegacy;

import app.cache.net.MatchCondition;

public final class SlotSequencer {
    public synchronized boolean isReady(LoadSlot loadSlot) {
        return isCurrent(loadSlot) && loadSlot.started && loadSlot.state == 0;
    }

    public synchronized boolean matchesCurrent(LoadSlot loadSlot) {
        LoadSlot requestedSpeed = (LoadSlot) current;

        // True for the current slot itself, for the slot the current one replaced, or, while
        // current is started in state 0, for a slot that shares its time and lock object.
        return loadSlot == requestedSpeed || loadSlot != null && requestedSpeed != null && (requestedSpeed.next == loadSlot || (requestedSpeed.started && requestedSpeed.state == 0 && loadSlot.timeUs == requestedSpeed.timeUs && loadSlot.lock == requestedSpeed.lock));
    }

    public synchronized boolean tryStart(LoadSlot loadSlot) {
        if (!isCurrent(loadSlot) || loadSlot.state != 0) {
            return false;
        }
        loadSlot.started = true;
        return true;
    }

    public synchronized LoadSlot currentReady() {
        return isReady((LoadSlot) current)
                ? (LoadSlot) current : null;
    }

    public synchronized LoadSlot createSlot(long requestedSpeed) {
        // Example: with lastTimeUs 5000, createSlot(4000) returns null, while createSlot(0) or a
        // negative time succeeds with time 0 and leaves lastTimeUs at 5000.
        if (requestedSpeed > 0L && requestedSpeed < lastTimeUs) {
            return null;
        }
        lastTimeUs = Math.max(lastTimeUs, requestedSpeed);
        LoadSlot loadSlot = new LoadSlot(++lastId, Math.max(0L, requestedSpeed));
        current = loadSlot;
        return loadSlot;
    }

    public synchronized LoadSlot chainReplacement() {
        LoadSlot loadSlot = (LoadSlot) current;
        if (loadSlot == null || loadSlot.state != 1) {
            return null;
        }
        LoadSlot replacement = new LoadSlot(++lastId, loadSlot.timeUs);
        LoadSlot previous = (LoadSlot) current;
        previous.next = null;
        replacement.next = previous;
        replacement.started = true;
        current = replacement;
        return replacement;
    }

    public synchronized boolean trySetState(LoadSlot loadSlot, int requestedSpeed) {
        return transition(loadSlot, requestedSpeed, false);
    }

    public boolean transition(LoadSlot loadSlot, int requestedSpeed, boolean expected) {
        // expected true skips the started requirement; the target state must be non-zero, and the
        // slot must still be current and in state 0.
        if (!isCurrent(loadSlot) || !expected && !loadSlot.started || loadSlot.state != 0 || requestedSpeed == 0) {
            return false;
        }
        loadSlot.state = requestedSpeed;
        loadSlot.deferred = false;
        return true;
    }

    public synchronized boolean isCurrent(LoadSlot loadSlot) {
        return loadSlot != null && loadSlot == (LoadSlot) current;
    }

    public synchronized boolean finishDeferred(LoadSlot loadSlot) {
        if (!isCurrent(loadSlot) || !loadSlot.started || loadSlot.state != 0) {
            return false;
        }
        // The slot is marked cancelled whenever the checks pass, even when false is then returned
        // because it was not deferred.
        loadSlot.cancelled = true;
        if (!loadSlot.deferred) {
            return false;
        }
        loadSlot.deferred = false;
        loadSlot.state = 1;
        return true;
    }

    public long lastId;
    public long lastTimeUs;
    public Object current;

    public SlotSequencer() { }

    public SlotSequencer(long lastId, long lastTimeUs, MatchCondition current) {
        this.lastId = lastId;
        this.lastTimeUs = lastTimeUs;
        this.current = current;
    }
}
