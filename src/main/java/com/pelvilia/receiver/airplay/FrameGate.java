package com.pelvilia.receiver.airplay;

import gate.GateToken;

/**
 * Generation-counted gate. Each arm hands out a token for a new generation; only the
 * token of the current generation can consume the armed gate.
 */
public final class FrameGate {
    public boolean armed;
    public long generation;

    public FrameGate() {}

    public synchronized GateToken arm(long delay, long extra) {
        // Every arm bumps the generation, so tokens from earlier arms fail isCurrent.
        long next = generation += 1L;
        armed = true;
        return new GateToken(next, Math.max(0L, delay) + Math.max(0L, extra), (byte) 0);
    }

    public synchronized void disarm() {
        // Disarming also bumps the generation, so any outstanding token becomes invalid.
        generation += 1L;
        armed = false;
    }

    public synchronized boolean consume(GateToken token) {
        if (!isCurrent(token)) {
            return false;
        }
        armed = false;
        return true;
    }

    public synchronized boolean isArmed() {
        return armed;
    }

    public synchronized boolean isCurrent(GateToken token) {
        return armed && token.generation == generation;
    }

    /**
     * PlayoutPacer.plan uses this to carry a plan: the delay in microseconds goes in generation
     * and the render decision in armed.
     */
    public FrameGate(long generation, boolean armed) {
        this.armed = armed;
        this.generation = generation;
    }
}
