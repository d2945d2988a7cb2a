/*
 * Runs one lifecycle step on a ReceiverRuntime, chosen by kind. Kinds 0 and 1 reconcile home
 * visibility with the reason, passing false and true respectively. Any other kind stamps a reason
 * on the runtime's current service and reapplies service health.
 */
package app.cache.net;

import cast.extension.PlayerHandle;

public final class LifecycleTask implements Runnable {
    public final int kind;
    public final ReceiverRuntime owner;
    public final String reason;

    public LifecycleTask(ReceiverRuntime owner, String reason, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.reason = reason;
    }

    @Override
    public void run() { 
        switch (kind) {
            case 0: {
                ReceiverRuntime runtime = owner;
                ReceiverRuntime.reconcileHomeVisible(runtime, reason, false);
                break;
            }
            case 1: {
                ReceiverRuntime runtime = owner;
                ReceiverRuntime.reconcileHomeVisible(runtime, reason, true);
                break;
            }
            default: {
                ReceiverRuntime runtime = owner;
                PlayerHandle player = runtime.currentService();
                if (player != null) {
                    String rsn = reason;
                    // A null or blank reason becomes "lifecycle"; any other reason is trimmed, so
                    // "  pause " is stored as "pause".
                    player.setReason(rsn == null || rsn.trim().length() == 0 ? "lifecycle" : rsn.trim());
                    runtime.applyServiceHealth(player);
                    break;
                }
                // Reached only when the first lookup returned null; the service is read again, and
                // if one is now present it is tagged "availability-change".
                player = runtime.currentService();
                if (player != null) {
                    player.setReason("availability-change");
                    runtime.applyServiceHealth(player);
                }
                break;
            }
        }
    }
}
