package app.update;

import app.castplayer.NetworkMonitor;
import app.legal.AppConfig;
import app.legal.LegalCache;

import java.util.List;

/**
 * One generation of the legal documents for a locale, as the coordinator holds it: the actions
 * waiting for it (callbacks), the loaded document bundle (cache, null until a load answered), and
 * the flags pending (an acceptance verified and not yet marked), accepted and extra. A load that
 * gave no documents is failed; documents that no longer match a stored acceptance need
 * re-acceptance.
 */
public final class ConsentSession {
    public final List callbacks;
    public final String locale;
    public final NetworkMonitor cache;
    public final long generation;
    public final boolean pending;
    public final boolean accepted;
    public final boolean extra;
    /** The legal revision of the loaded documents, "" without them. */
    public final String legalRevision;
    public boolean failed;
    public boolean reacceptanceRequired;

    public ConsentSession(List callbacks, String locale, NetworkMonitor cache, long generation, boolean pending,
            boolean accepted, boolean extra) {
        this.callbacks = callbacks;
        this.locale = locale == null ? "" : locale;
        this.cache = cache;
        this.generation = generation;
        this.pending = pending;
        this.accepted = accepted;
        this.extra = extra;
        // The bundle's document pair carries the policy that names the revision.
        this.legalRevision = cache != null && cache.first instanceof LegalCache
                && ((LegalCache) cache.first).host instanceof AppConfig
                ? ((AppConfig) ((LegalCache) cache.first).host).requiredRevision : "";
    }
}
