/*
 * Runnable that refreshes projection admission through ConsentInitializer and logs the outcome
 * under the legal-consent tag with its reason. run clears ConsentInitializer.initStarted in
 * finally, so the flag is cleared whether refreshProjectionAdmission returns or throws.
 */
package app.update;

import android.content.Context;

import app.cast.CastLog;

public final class PolicyRefreshTask implements Runnable {
    public final Context context;
    public final String reason;

    public PolicyRefreshTask(Context context, String reason) {
        this.context = context;
        this.reason = reason;
    }

    @Override
    public final void run() {
        try {
            ConsentInitializer.refreshProjectionAdmission(context);
            new CastLog(false).debug("legal-consent", "policy-refresh-finished",
                    "reason=".concat(reason));
        } catch (Throwable error) {
            new CastLog(false).warn("legal-consent", "policy-refresh-failed",
                    "reason=" + reason + " error=" + error.getClass().getSimpleName());
        } finally {
            ConsentInitializer.initStarted.set(false);
        }
    }

    /**
     * Clears the flag before logging, so a RuntimeException from logging, which is swallowed,
     * cannot leave it set.
     */
    public final void reportFailure() {
        ConsentInitializer.initStarted.set(false);
        try {
            new CastLog(false).warn("legal-consent", "policy-refresh-failed", "reason=" + reason + " error=" + "CallbackUnavailable");
        } catch (RuntimeException ignored) {
            // Logging failure is ignored.
        }
    }
}
