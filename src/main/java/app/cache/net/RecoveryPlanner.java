package app.cache.net;

/**
 * Paces the service recoveries that ReceiverRuntime.reconcileHomeVisible asks for: at most
 * MAX_ATTEMPTS refreshes/restarts within ATTEMPT_WINDOW_MS, then a cooldown during which automatic
 * recoveries are answered with COOLDOWN (5). A user-initiated recovery is not held by the cooldown.
 * Also holds the repeat window of the health fingerprints that ReceiverRuntime logs.
 */
public final class RecoveryPlanner {
    public static final int MAX_ATTEMPTS = 3;
    public static final long ATTEMPT_WINDOW_MS = 60_000L;
    public static final long COOLDOWN_MS = 300_000L;

    public String lastFingerprint = "";
    public long windowStartMs;
    public int repeatCount;
    public int attempts;
    public long attemptWindowStartMs;
    public long cooldownUntilMs;

    public synchronized RecoveryDecision plan(int action, long nowMs) {
        return decide(action, nowMs, false);
    }

    public synchronized RecoveryDecision planUserInitiated(int action, long nowMs) {
        return decide(action, nowMs, true);
    }

    private RecoveryDecision decide(int action, long nowMs, boolean userInitiated) {
        // Only a publisher refresh (3) or a service restart (4) is an attempt.
        if (action != 3 && action != 4) {
            return new RecoveryDecision(action, false, attempts, cooldownUntilMs);
        }
        if (!userInitiated && nowMs < cooldownUntilMs) {
            return new RecoveryDecision(5, false, attempts, cooldownUntilMs);
        }
        if (attemptWindowStartMs <= 0L || nowMs - attemptWindowStartMs > ATTEMPT_WINDOW_MS) {
            attemptWindowStartMs = nowMs;
            attempts = 0;
        }
        attempts += 1;
        if (attempts >= MAX_ATTEMPTS) {
            cooldownUntilMs = nowMs + COOLDOWN_MS;
        }
        return new RecoveryDecision(action, true, attempts, cooldownUntilMs);
    }
}
