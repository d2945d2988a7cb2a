/*
 * Wraps an action so that it runs only if the gate is open and the task is still in the player's
 * pendingTasks at the moment run executes. Taking the task out of pendingTasks, or changing
 * sessionGeneration when a positive generation is checked, turns runnables that were already
 * posted into no-ops.
 */
package com.pelvilia.receiver.player.exolegacy;

import gate.RunGate;

public final class GuardedRunnable implements Runnable {
    public final LegacyExoPlayer player;
    public final RunGate gate;
    public final CallbackTask task;
    public final boolean checkGeneration;
    public final long generation;
    public final Runnable action;

    public GuardedRunnable(LegacyExoPlayer player, RunGate gate, CallbackTask task, boolean checkGeneration, long generation, Runnable action) {
        this.player = player;
        this.gate = gate;
        this.task = task;
        this.checkGeneration = checkGeneration;
        this.generation = generation;
        this.action = action;
    }
    @Override public final void run() {
        LegacyExoPlayer owner = this.player;
        // Both checks read the player's state at run time, not at construction, so a runnable
        // posted before the gate closed still does nothing afterwards.
        if (!this.gate.isOpen() || !owner.pendingTasks.contains(this.task)) {
            return;
        }
        // A positive generation must still match the player's current one.
        if (this.checkGeneration) {
            long expected = this.generation;
            if (expected > 0 && owner.sessionGeneration != expected) {
                return;
            }
        }
        this.action.run();
    }
}
