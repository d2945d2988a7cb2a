/*
 * Groups queued commands that run as one dispatch under the first command; totalDuration starts at
 * that command's amount and grows as commands are merged in.
 */
package app.system;

import java.util.ArrayList;

import app.capability.InputEvent;

public final class CommandBatch {
    public final ArrayList items = new ArrayList<>();
    public final InputEvent command;
    public int totalDuration;

    public CommandBatch(QueuedCommand first) {
        this.command = first.command;
        this.items.add(first);
        this.totalDuration = this.command.amount;
    }
}
