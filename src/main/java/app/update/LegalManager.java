/*
 * Process-wide entry point for legal-document acceptance, kept in static fields shared by all
 * callers. init either records whether a legal source was ever seen (when no source is given) or,
 * with a source, builds one Coordinator from a file cache under the app's files directory, a
 * manifest fetcher and a one-thread executor; later calls must pass a matching source. request
 * schedules a verification entry on that coordinator or runs the fallback, markAccepted closes the
 * entry and advances the consent session, and getCache lazily creates the shared Callback. Most
 * failures inside init set the unavailable flag instead of propagating.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import app.task.ListenerAdapter;
import analytics.AnalyticsListener2;
import playback.events.PlayerBundleFactory;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import handlers.HandlerExecutor;
import app.legal.Callback;
import app.legal.LegalCache;
import app.legal.ManifestFetcher;
import app.legal.ProductSource;
import app.system.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LegalManager {
    /**
     * Guards init so only one caller builds the coordinator at a time; a concurrent caller returns
     * at once without waiting for the result.
     */
    public static final AtomicBoolean initializing = new AtomicBoolean(false);
    public static final AtomicReference pending = new AtomicReference<>();
    /**
     * Set by a successful init with a source and reset to null if building it fails; while null,
     * request runs its fallback and runIfReady runs actions directly.
     */
    public static volatile Coordinator manager;
    /**
     * Created lazily by getCache and shared by every caller afterwards.
     */
    public static volatile Callback cache;
    /**
     * Set when no coordinator can be built, by markLegalSourceSeen, or on the source-less init
     * path when a legal source was seen before; cleared when init builds a coordinator.
     */
    public static volatile boolean unavailable;

    // Schedules a verification run when a newer acceptance is due; otherwise runs the fallback.
    public static void request(
            LegalAcceptanceStore store,
            UpdateRequest request,
            int attempt,
            long dueAt,
            Callback callback,
            ListenerAdapter listener,
            CallbackRunnable onVerified,
            CallbackRunnable fallback
    ) {
        ScheduledEntry entry = null;
        Coordinator coordinator = manager;
        check:
        {
            // Scheduling is tried only with a coordinator and a positive due time; otherwise entry
            // stays null and the fallback runs.
            if (coordinator != null && dueAt > 0L) {
                ScheduledEntry finished;
                // An earlier entry that is both done and cancelled is taken out under the lock,
                // and its candidate is applied after the lock is released.
                synchronized (coordinator) {
                    finished = coordinator.active;
                    if (finished == null || !finished.done || !finished.cancelled) {
                        finished = null;
                    }
                }

                if (finished != null) {
                    coordinator.applyCandidate(store, finished);
                }

                long acceptedAt;
                try {
                    // Math.max clamps a stored negative value to 0; a read that throws leaves the
                    // block, so the fallback runs.
                    acceptedAt = Math.max(0L, store.prefs.getLong(LegalAcceptanceStore.productScopedKey("accepted_at"), 0L));
                    if (acceptedAt < 0L) {
                        break check;
                    }
                } catch (RuntimeException e) {
                    break check;
                }

                synchronized (coordinator) {
                    // Only one entry may be active at a time, and only while the coordinator is
                    // running, the listener is inactive and the coordinator accepts this request.
                    if (!coordinator.stopped && coordinator.active == null && listener.isInactive() && coordinator.accepts(request)) {
                        // The new due time is strictly later than both the last scheduled due time
                        // and the stored acceptance time, e.g. lastDue 1000, acceptedAt 500, dueAt
                        // 900 gives due 1001; a lastDue of Long.MAX_VALUE would overflow on +1, so
                        // no entry is scheduled then.
                        long lastDue = Math.max(coordinator.lastDue, acceptedAt);
                        if (lastDue != Long.MAX_VALUE) {
                            long due = Math.max(dueAt, lastDue + 1L);
                            if (due > 0L) {
                                coordinator.lastDue = due;
                                entry = new ScheduledEntry(request, due);
                                coordinator.active = entry;
                            }
                        }
                    }
                }
            }
        }

        if (entry == null) {
            fallback.run();
        } else {
            // If execute throws, for example because the executor rejects the task, the entry is
            // released so a later request can schedule again, and the fallback runs instead.
            try {
                coordinator.executor.execute(new VerifyRunnable(coordinator, store, entry, attempt, listener, fallback, callback, onVerified));
            } catch (RuntimeException e) {
                coordinator.release(store, entry);
                fallback.run();
            }
        }
    }

    /**
     * Marks the active entry done only when it belongs to this request. If the session's
     * generation equals the request's timeoutMillis and its cache is the very same object, a new
     * session with no cache and the next coordinator generation replaces it; otherwise a matching
     * entry on a pending session gets a copy with that flag cleared. Returns quietly when no
     * coordinator exists.
     */
    public static void markAccepted(UpdateRequest request) {
        Coordinator coordinator = manager;
        if (coordinator != null) {
            boolean changed;
            ScheduledEntry entry;
            synchronized (coordinator) {
                entry = coordinator.active;
                if (entry == null || entry.owner != request) {
                    entry = null;
                }

                changed = true;
                if (entry != null) {
                    entry.done = true;
                }

                if (coordinator.session.generation == request.timeoutMillis && coordinator.session.cache == request.cache) {
                    coordinator.session = new ConsentSession(
                            coordinator.session.callbacks,
                            coordinator.session.locale,
                            null,
                            coordinator.generation += 1L,
                            false,
                            coordinator.session.accepted,
                            false
                    );
                } else if (entry != null && coordinator.session.pending) {
                    coordinator.session = new ConsentSession(
                            coordinator.session.callbacks,
                            coordinator.session.locale,
                            coordinator.session.cache,
                            coordinator.session.generation,
                            false,
                            coordinator.session.accepted,
                            coordinator.session.extra
                    );
                } else {
                    changed = false;
                }
            }

            // A cancelled entry has its candidate applied outside the lock with a fresh store;
            // failures here and in the refresh below are swallowed so neither step throws out of
            // this method.
            if (entry != null && entry.cancelled) {
                try {
                    coordinator.applyCandidate(new LegalAcceptanceStore(coordinator.context), entry);
                } catch (RuntimeException e) {
                }
            }

            // The shared cache is refreshed when the session changed or an entry matched; getCache
            // may create it, and try a source-less init, on first use.
            if (changed || entry != null) {
                try {
                    getCache(coordinator.context).refresh();
                } catch (RuntimeException e) {
                }
            }
        }
    }

    /**
     * Double-checked lazy creation: the volatile read skips the lock once set, and the
     * synchronized block makes sure only one Callback is created. Before that, a source-less init
     * records the seen state if no coordinator exists and the flag is still false.
     */
    public static Callback getCache(Context context) {
        Callback current = cache;
        if (current != null) {
            return current;
        } else {
            Context appContext = context.getApplicationContext();
            if (manager == null && !unavailable) {
                init(appContext, (ProductSource) null);
            }

            synchronized (LegalManager.class) {
                if (cache == null) {
                    cache = new Callback(new ContextHolder(appContext));
                }

                current = cache;
                return current;
            }
        }
    }

    public static boolean isInitialized() {
        return manager != null;
    }

    public static void init(Context context, ProductSource source) {
        Context appContext = context.getApplicationContext();
        // Once a coordinator exists, a non-null source must match the stored one in origin, slug,
        // release and revision (locale and minVersion are not compared); a null source returns
        // without any check.
        if (manager != null) {
            if (source != null) {
                ProductSource current = manager.source;
                if (!current.origin.equals(source.origin)
                        || !current.slug.equals(source.slug)
                        || !current.release.equals(source.release)
                        || !current.revision.equals(source.revision)
                ) {
                    throw new IllegalStateException("legal source is fixed for the process");
                }
            }
            return;
        }

        // This directory is both the cache location and, by existing, evidence that a source was
        // seen before.
        File legalDir = new File(appContext.getFilesDir(), "product-legal-100002");

        // Without a source only record whether a legal source was seen before.
        if (source == null) {
            boolean seen = false;
            try {
                if (!legalDir.exists()) {
                    SharedPreferences sharedPreferences = appContext.getApplicationContext()
                            .getSharedPreferences("labi_receiver_app", 0);
                    appContext.getApplicationContext().getFilesDir();
                    if (sharedPreferences == null) {
                        throw new IllegalArgumentException("SharedPreferences are required.");
                    }

                    SafePreferences prefs = new SafePreferences(sharedPreferences);
                    // Seen if the marker key or either stored acceptance hash is present; an
                    // existing directory counts as seen without reading preferences.
                    if (prefs.contains("product_legal_source_seen")
                            || prefs.contains(LegalAcceptanceStore.productScopedKey("accepted_user_agreement_sha256"))
                            || prefs.contains(LegalAcceptanceStore.productScopedKey("accepted_privacy_policy_sha256"))) {
                        seen = true;
                    }
                } else {
                    seen = true;
                }
                // A failure while reading preferences also leaves the flag true.
                unavailable = seen;
            } catch (RuntimeException e) {
                unavailable = true;
            }
            return;
        }

        // A second concurrent caller returns immediately, so manager may still be null when it
        // returns.
        if (!initializing.compareAndSet(false, true)) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = appContext.getApplicationContext()
                    .getSharedPreferences("labi_receiver_app", 0);
            appContext.getApplicationContext().getFilesDir();
            if (sharedPreferences == null) {
                throw new IllegalArgumentException("SharedPreferences are required.");
            }

            SafePreferences prefs = new SafePreferences(sharedPreferences);
            boolean seen = false;
            try {
                // The marker is written on the first init with a source; seen is true if it was
                // already present, or if the commit succeeded and reading it back finds it. A
                // failed write leaves no coordinator and sets the flag.
                seen = prefs.contains("product_legal_source_seen")
                        || (prefs.delegate.edit().putBoolean("product_legal_source_seen", true).commit()
                        && prefs.contains("product_legal_source_seen"));
            } catch (RuntimeException e) {
            }

            if (!seen) {
                unavailable = true;
                return;
            }

            // The directory must exist before LegalCache is built on it; isDirectory is checked
            // first so mkdirs runs only when needed.
            if (!legalDir.isDirectory() && !legalDir.mkdirs()) {
                unavailable = true;
                return;
            }

            ProductSource resolved;
            CastReceiverSupport support;
            try {
                String storedMinVersion = new LegalAcceptanceStore(appContext).requiredLegalRevision();
                // The effective minVersion is the larger, by compareTo, of the given one and the
                // stored required revision, so a caller passing an older value never lowers a
                // stored requirement.
                resolved = new ProductSource(
                        source.origin,
                        source.slug,
                        source.locale,
                        source.release,
                        source.revision,
                        source.minVersion.compareTo(storedMinVersion) >= 0
                                ? source.minVersion
                                : storedMinVersion
                );
                support = new CastReceiverSupport(resolved);
            } catch (RuntimeException e) {
                ErrorReporter.logError("legal-source-requirement", e);
                unavailable = true;
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            HandlerExecutor mainExecutor = new HandlerExecutor(handler, 1);
            AnalyticsListener2 firstListener = new AnalyticsListener2(7);
            AnalyticsListener2 secondListener = new AnalyticsListener2(12);
            // One worker and a queue of two: at most one task runs and two wait, and any further
            // submission makes execute throw RejectedExecutionException under AbortPolicy.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue(2),
                    new NamedThreadFactory(3),
                    new ThreadPoolExecutor.AbortPolicy()
            );

            try {
                LegalCache legalCache = new LegalCache(legalDir, new PlayerBundleFactory(20));
                ManifestFetcher fetcher = new ManifestFetcher(
                        legalCache,
                        support,
                        firstListener,
                        secondListener,
                        executor,
                        new CastReceiverSupport(appContext, 9)
                );
                // If anything from here on throws, the catch resets manager to null, marks the
                // manager unavailable and shuts the executor down.
                manager = new Coordinator(appContext, resolved, fetcher, executor, mainExecutor);
                unavailable = false;
                appContext.registerComponentCallbacks(new LocaleChangeListener(appContext));
                manager.post(resolved.locale, null);
            } catch (IOException | RuntimeException e) {
                executor.shutdownNow();
                manager = null;
                unavailable = true;
            }
        } finally {
            // Cleared on every exit, including the early returns, so a later call can try again
            // while manager is still null.
            initializing.set(false);
        }
    }

    /**
     * Without a coordinator the action runs synchronously on the calling thread and true is
     * returned; otherwise the coordinator's post decides and its result is returned.
     */
    public static boolean runIfReady(String locale, Runnable action) {
        Coordinator coordinator = manager;
        if (coordinator != null) {
            return coordinator.post(locale, action);
        } else {
            action.run();
            return true;
        }
    }

    /**
     * The flag is set before preferences are touched, so it stays set even when the marker write
     * fails; the marker is written only when absent.
     */
    public static void markLegalSourceSeen(LabiReceiverApplication application) {
        unavailable = true;
        try {
            SharedPreferences sharedPreferences = application.getApplicationContext()
                    .getSharedPreferences("labi_receiver_app", 0);
            application.getApplicationContext().getFilesDir();
            if (sharedPreferences == null) {
                throw new IllegalArgumentException("SharedPreferences are required.");
            }

            SafePreferences prefs = new SafePreferences(sharedPreferences);
            if (!prefs.contains("product_legal_source_seen")
                    && prefs.delegate.edit().putBoolean("product_legal_source_seen", true).commit()) {
                prefs.contains("product_legal_source_seen");
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * True once a coordinator exists or the unavailable flag is set; false only while neither
     * holds.
     */
    public static boolean isAvailable() {
        return manager != null || unavailable;
    }
}
