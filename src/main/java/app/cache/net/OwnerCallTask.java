/*
 * Captures a time, a reason and a flag, and passes them to the owner's commitBackground when run;
 * that call takes the reason before the flag, unlike the constructor.
 */
package app.cache.net;

public final class OwnerCallTask implements Runnable {
    public final ReceiverRuntime owner;
    public final long timeMs;
    public final boolean enabled;
    public final String reason;

    public OwnerCallTask(ReceiverRuntime owner, long timeMs, boolean enabled, String reason) {
        this.owner = owner;
        this.timeMs = timeMs;
        this.enabled = enabled;
        this.reason = reason;
    }

    @Override
    public void run() { owner.commitBackground(timeMs, reason, enabled); }
}
