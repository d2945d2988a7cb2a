package app.runtime.control;

/** The budget a capability is contributed with: two byte limits and two counts. */
public final class CommandOptions {
    public static final CommandOptions DEFAULT = new CommandOptions(0L, 0L, 0, 0);

    public final long payloadBytes;
    public final long stateBytes;
    public final int inputSlots;
    public final int outputSlots;

    public CommandOptions(long payloadBytes, long stateBytes, int inputSlots, int outputSlots) {
        this.payloadBytes = payloadBytes;
        this.stateBytes = stateBytes;
        this.inputSlots = inputSlots;
        this.outputSlots = outputSlots;
    }
}
