/*
 * Pairs a request with its latest receipt; result starts from the given status and reason and is
 * replaced as the command progresses.
 */
package app.system;

import app.capability.ChannelResult;
import app.capability.InputEvent;

/** A request together with its current receipt. */
public final class QueuedCommand {
    public final InputEvent command;
    public ChannelResult result;

    public QueuedCommand(InputEvent command, String status, String reason) {
        this.command = command;
        this.result = new ChannelResult(command.id, status, reason);
    }
}
