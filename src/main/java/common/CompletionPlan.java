package common;

/**
 * What ReceiverRuntime.planCompletion decided for a completed session: the serial of the plan (a
 * plan is stale once a newer serial exists), the delay before the exit and whether an exit is planned.
 */
public final class CompletionPlan {
    public final long serial;
    public final long delayMs;
    public final boolean planned;

    public CompletionPlan(long serial, long delayMs, boolean planned) {
        this.serial = serial;
        this.delayMs = delayMs;
        this.planned = planned;
    }
}
