package app.system;

import app.capability.InputEvent;

/** A command paired with a label. */
public final class KeyedCommand {
    public final String label;
    public final InputEvent command;

    /**
     * Pairs a label with a command; neither value is checked for null.
     */
    public KeyedCommand(String label, InputEvent command) {
        this.label = label;
        this.command = command;
    }
}
