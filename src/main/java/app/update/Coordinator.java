package app.update;

import android.content.Context;

import app.castplayer.NetworkMonitor;
import app.legal.ManifestFetcher;
import app.legal.ProductSource;
import handlers.HandlerExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The process-wide legal-acceptance state that LegalManager builds once a legal source is known:
 * the session of the current locale (loaded through the manifest fetcher), and at most one
 * scheduled acceptance attempt (active) that the single-worker executor verifies.
 */
public final class Coordinator {
    public final Context context;
    public final ProductSource source;
    public final ManifestFetcher dispatcher;
    public final ThreadPoolExecutor executor;
    public final HandlerExecutor mainExecutor;
    public ConsentSession session;
    public long generation;
    public ScheduledEntry active;
    public long lastDue;
    public boolean stopped;
    /** The session whose documents are being loaded. */
    public ConsentSession loading;

    public Coordinator(Context context, ProductSource source, ManifestFetcher dispatcher, ThreadPoolExecutor executor,
            HandlerExecutor mainExecutor) {
        this.context = context;
        this.source = source;
        this.dispatcher = dispatcher;
        this.executor = executor;
        this.mainExecutor = mainExecutor;
        this.session = new ConsentSession(new ArrayList(), source.locale, null, 0L, false, false, false);
    }

    /** A request was built from the current session: same generation and same documents. */
    public synchronized boolean accepts(UpdateRequest request) {
        return request != null && request.timeoutMillis == session.generation && request.cache == session.cache;
    }

    public synchronized boolean isOwnerCurrent(UpdateRequest owner) {
        return accepts(owner);
    }

    /**
     * Runs the action once the documents of the locale are loaded: now (on the main thread) when
     * they are, else after the load that this starts. True once the action is taken.
     */
    public boolean post(String locale, Runnable action) {
        boolean ready;
        boolean queued = false;
        synchronized (this) {
            ready = session.locale.equals(locale) && (session.cache != null || session.failed);
            if (!ready && action != null && session.locale.equals(locale)) {
                session.callbacks.add(action);
                queued = true;
            }
        }
        if (ready) {
            if (action != null) {
                mainExecutor.execute(action);
            }
            return true;
        }
        load(locale, queued ? null : action);
        return true;
    }

    /** Starts loading the documents of the locale (from the local copies first) unless they are loaded or loading. */
    public void load(String locale, Runnable action) {
        ConsentSession current;
        synchronized (this) {
            if (!session.locale.equals(locale)) {
                session = new ConsentSession(new ArrayList(), locale, null, ++generation, false, false, false);
            } else if (session.cache != null) {
                if (action != null) {
                    mainExecutor.execute(action);
                }
                return;
            }
            if (action != null) {
                session.callbacks.add(action);
            }
            // A second subscribe would supersede the first, whose callback then asks again.
            if (loading == session) return;
            current = loading = session;
        }
        ProductSource wanted = new ProductSource(source.origin, source.slug, locale, source.release, source.revision,
                source.minVersion);
        dispatcher.subscribe(wanted, new ConsentResultCallback(this, current.generation,
                "legal-" + current.generation, current, wanted), true);
    }

    /** The system locale changed: a new generation of documents is loaded for it. */
    public void updateLocale(String locale, Runnable action) {
        synchronized (this) {
            if (session.locale.equals(locale)) {
                return;
            }
        }
        load(locale, action);
    }

    /**
     * A load of generation version answered with documents that match the stored acceptance
     * (result), or failed (null): the session takes them, and its waiting actions run.
     */
    public void recordResult(String requestId, long version, ConsentSession state, NetworkMonitor result) {
        NetworkMonitor documents = result == null ? null : (NetworkMonitor) result.second;
        store(version, documents, documents != null, false);
    }

    /**
     * A load answered with documents the stored acceptance does not cover, or with none: the
     * session takes them unaccepted, and its waiting actions run.
     */
    public void deliverResult(String requestId, long token, ConsentSession state, NetworkMonitor result) {
        NetworkMonitor documents = result != null && result.state == 1 ? (NetworkMonitor) result.second : null;
        boolean reaccept = false;
        if (documents != null) {
            try {
                reaccept = !new LegalAcceptanceStore(context).acceptedRevision().isEmpty();
            } catch (RuntimeException ignored) {
                // unreadable evidence asks for no re-acceptance; the store reports it as status 1
            }
        }
        store(token, documents, false, reaccept);
    }

    private void store(long version, NetworkMonitor documents, boolean accepted, boolean reaccept) {
        List waiting;
        synchronized (this) {
            if (session.generation != version) {
                return;
            }
            waiting = session.callbacks;
            ConsentSession next = new ConsentSession(new ArrayList(), session.locale, documents, version, false,
                    accepted, false);
            next.failed = documents == null;
            next.reacceptanceRequired = reaccept;
            session = next;
        }
        try {
            LegalManager.getCache(context).refresh();
        } catch (RuntimeException ignored) {
            // the waiting actions still run
        }
        for (Object action : waiting) {
            mainExecutor.execute((Runnable) action);
        }
    }

    /** Frees the slot of an attempt that will not run, and drops its written first half. */
    public void release(LegalAcceptanceStore store, ScheduledEntry entry) {
        synchronized (this) {
            if (active == entry) {
                active = null;
            }
            entry.cancelled = true;
        }
        store.withdrawAcceptance(entry.owner, entry.id);
    }

    /** An attempt that was cancelled after it was done: its slot is freed and its candidate dropped. */
    public void applyCandidate(LegalAcceptanceStore store, ScheduledEntry entry) {
        synchronized (this) {
            if (active == entry) {
                active = null;
            }
        }
        store.withdrawAcceptance(entry.owner, entry.id);
    }

    /** The attempt ended without an acceptance: the slot is freed and the first half dropped. */
    public void finishAttempt(LegalAcceptanceStore store, ScheduledEntry latch) {
        synchronized (this) {
            latch.done = true;
            if (active == latch) {
                active = null;
            }
        }
        store.withdrawAcceptance(latch.owner, latch.id);
    }

    /** The attempt was verified: the acceptance is completed with its due time, and the slot freed. */
    public void completeAttempt(LegalAcceptanceStore store, ScheduledEntry latch) {
        try {
            store.finalizeAcceptance(latch.owner, latch.id);
        } finally {
            synchronized (this) {
                latch.done = true;
                if (active == latch) {
                    active = null;
                }
            }
        }
    }
}
