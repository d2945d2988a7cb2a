/*
 * Bounded queue of player commands for a PlayerHolder, filled by enqueue under the object's
 * monitor. An enqueue made while nothing is scheduled posts drainTask to the player's handler, and
 * scheduled stays set so later enqueues do not post again.
 */
package com.pelvilia.receiver.player.exolegacy;

import app.task.PlayerTaskRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.RejectedExecutionException;

public final class LegacyCommandMailbox {
    public final ArrayDeque<PlayerTaskRunnable> commands = new ArrayDeque<>();

    public final PlayerHolder owner;

    public final DrainTask pollTask = new DrainTask(this, 0);

    public final DrainTask drainTask = new DrainTask(this, 1);

    public final int capacity;

    public long lastPostedMs = Long.MIN_VALUE;

    public boolean scheduled;

    public boolean stopped;

    public boolean paused;

    public PlayerTaskRunnable activeCommand;

    public LegacyCommandMailbox(PlayerHolder runtime) {
        this.owner = runtime;
        // At most 128 commands wait at once; an enqueue with 128 already queued throws
        // RejectedExecutionException.
        this.capacity = 128;
    }

    public final synchronized void enqueue(PlayerTaskRunnable command) {
        if (stopped || commands.size() >= capacity) {
            throw new RejectedExecutionException("Legacy player command mailbox unavailable");
        }
        commands.addLast(command);
        if (!scheduled) {
            scheduled = true;
            // If the handler refuses the post, all queued commands are dropped and stopped is set,
            // so later enqueues are rejected for as long as it stays set.
            if (!owner.player.handler.post(drainTask)) {
                commands.clear();
                scheduled = false;
                stopped = true;
                throw new RejectedExecutionException("Legacy player owner stopped");
            }
        }
    }
}
