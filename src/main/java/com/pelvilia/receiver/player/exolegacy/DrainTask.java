/*
 * Executes work for a LegacyCommandMailbox. Mode 0 runs the mailbox's single pending action; any
 * other mode runs one queued command and reposts the mailbox's drain task for the next one.
 */
package com.pelvilia.receiver.player.exolegacy;

import app.task.PlayerTaskRunnable;

public final class DrainTask implements Runnable {
    public final LegacyCommandMailbox owner;
    public final int mode;

    public DrainTask(LegacyCommandMailbox owner, int requestedSpeed) {
        this.mode = requestedSpeed;
        this.owner = owner;
    }

    private void runPendingAction() {
        PlayerTaskRunnable action;
        synchronized (owner) {
            // Taken and cleared under the mailbox lock, then run outside it, so each pending
            // action runs at most once.
            action = owner.activeCommand;
            owner.activeCommand = null;
            owner.paused = false;
        }
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                runPendingAction();
                return;
        }
        LegacyCommandMailbox mailbox = owner;
        Runnable command;
        synchronized (mailbox) {
            command = (Runnable) mailbox.commands.pollFirst();
            if (command == null) {
                mailbox.scheduled = false;
                return;
            }
        }
        try {
            command.run();
        } finally {
            synchronized (mailbox) {
                // In finally so it holds even if the command throws: the queue is cleared and
                // scheduling released when the queue is empty, the mailbox is stopped, or
                // reposting fails.
                if (mailbox.commands.isEmpty() || mailbox.stopped || !mailbox.owner.player.handler.post(mailbox.drainTask)) {
                    mailbox.commands.clear();
                    mailbox.scheduled = false;
                }
            }
        }
    }
}
