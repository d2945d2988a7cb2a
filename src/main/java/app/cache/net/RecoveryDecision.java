package app.cache.net;

/**
 * A planned service recovery: the action code (RuntimeEnums.getRecoveryActionName: 1 NONE,
 * 2 REPAIR_DIRTY_STATE, 3 REFRESH_PUBLISHER, 4 RESTART_SERVICE, 5 COOLDOWN), whether it may run, the
 * attempt number within the window and the end of the cooldown.
 */
public final class RecoveryDecision {
    public final int code;
    public final boolean allowed;
    public final int attempt;
    public final long cooldownUntilMs;

    public RecoveryDecision(int code, boolean allowed, int attempt, long cooldownUntilMs) {
        this.code = code;
        this.allowed = allowed;
        this.attempt = attempt;
        this.cooldownUntilMs = cooldownUntilMs;
    }
}
