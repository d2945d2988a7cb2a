/*
 * Starts a legal-policy refresh once per process and pushes the current legal state into the
 * receiver runtime's session config. initialize lets only the first caller, and only when
 * LegalManager is available, schedule a PolicyRefreshTask. If scheduling throws, the flag is reset
 * so a later call can try again. refreshProjectionAdmission reloads the legal cache and copies the
 * runtime config with streamType replaced, all under the runtime lock. It then applies the state
 * to the player outside the lock, and finally notifies listeners and refreshes the publisher.
 */
package app.update;

import android.content.Context;

import app.cache.net.ReceiverRuntime;
import app.cache.net.SessionConfig;
import app.cast.CastLog;
import app.cast.CodeSource;
import app.legal.Callback;
import cast.extension.PlayerHandle;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConsentInitializer {
    /**
     * Set true by the first initialize that gets past the availability check. It is set back to
     * false only when scheduling the refresh throws.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);

    public static void refreshProjectionAdmission(Context context) {
        ReceiverRuntime runtime = ReceiverRuntime.INSTANCE;
        // The cache is reloaded before it is read, so the config gets the latest stored consent
        // rather than a stale copy.
        LegalManager.getCache(context).reload();
        Callback legalState = LegalManager.getCache(context);
        PlayerHandle player;
        synchronized (runtime) {
            SessionConfig current;
            // With no config yet, a default SessionConfig is wrapped and used as the base to copy.
            if (runtime.config == null) {
                SessionConfig base = new SessionConfig();
                current = new SessionConfig(base);
            } else {
                current = runtime.config;
            }
            SessionConfig updated = current.copy();
            // A null legal state falls back to CodeSource.STUB, so streamType is never set to
            // null. The player below still receives the raw value, which may be null.
            updated.streamType = legalState == null ? CodeSource.STUB : legalState;
            runtime.config = new SessionConfig(updated);
            // The player reference is captured inside the lock but used after it, so
            // applyCodeSource does not run while the runtime monitor is held.
            player = runtime.dlnaService;
        }
        if (player != null) {
            player.applyCodeSource(legalState);
        }
        synchronized (runtime) {
            runtime.notifyState("projection-admission-updated");
        }
        runtime.refreshPublisher("manual");
    }

    public static void initialize(LabiReceiverApplication app) {
        // Returns without touching initStarted, so a call made once LegalManager becomes available
        // can still start the refresh.
        if (app == null || !LegalManager.isAvailable()) {
            return;
        }
        // compareAndSet lets exactly one caller move the flag from false to true. Every later or
        // concurrent call returns here.
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }
        Context appContext = app.getApplicationContext();
        try {
            LegalManager.runIfReady(LegalUrls.defaultLocale(), new PolicyRefreshTask(appContext, "application-create"));
        } catch (Throwable t) {
            // Resetting lets the next initialize try again. Only the exception's class name is
            // logged, with the reason tag.
            initStarted.set(false);
            new CastLog(false).warn(
                    "legal-consent",
                    "policy-refresh-failed",
                    AirPlayStatusCodes.concat("reason=", "application-create", " error=")
                            .append(t.getClass().getSimpleName()).toString()
            );
        }
    }
}
