/*
 * Routes leveled log events to a swappable LogBackend held in static fields. Until install
 * supplies a sink, the first logging call tries once to load the bundled backend by reflection.
 * After that, each call asks backend.shouldLog and, if the event is accepted, wraps it in a
 * SafeLogEvent for backend.deliver. The lock serializes backend swaps, and each newly installed
 * backend receives the static debug, filter, diagnostics and timeout values.
 */
package app.cast;

import app.events.EventBatch;
import app.log.LogBuffer;
import app.options.CastOptions;
import cast.extension.CastLogSink;
import com.pelvilia.receiver.logging.CastLogging;

public final class CastLog {
    public static volatile boolean installed;
    public static volatile boolean debugEnabled;
    public static volatile boolean diagnosticsEnabled;
    public static final DelegatingLogSink state = new DelegatingLogSink();
    public static final StubCastHost defaultBackend = new StubCastHost(2);
    public static final Object lock = new Object();
    public static volatile LogBackend backend = defaultBackend;
    public static volatile CastOptions filter = CastOptions.defaults();
    public static volatile int timeoutMs = 2000;
    public static final StubCastHost alternateBackend = new StubCastHost(3);

    public CastLog(boolean enabled) {
    }

    /** Switches of features that report through this log: the DLNA media-type probe runs unless turned off. */
    public static final class Config {
        public volatile boolean mediaProbeEnabled = true;

        public boolean isMediaProbeEnabled() {
            return mediaProbeEnabled;
        }
    }

    /** The shared instance, with the feature switches the receiver reads (CastSessionOwner's probe). */
    public static final CastLog instance = new CastLog(false);
    public final Config config = new Config();

    /** Loads the bundled logging backend once while the default backend is still in place. */
    public static void ensureInstalled() {
        LogBackend current = backend;
        StubCastHost fallback = defaultBackend;
        // Lock-free fast path: once install has replaced the backend, or a load has been
        // attempted, nothing more happens here.
        if (current != fallback || installed) {
            return;
        }
        synchronized (lock) {
            // Rechecked under the lock so that concurrent first callers attempt the load only
            // once.
            if (backend == fallback && !installed) {
                // Set before invoking, so a load that throws is not retried on later calls; any
                // Throwable is swallowed and the default backend stays.
                installed = true;
                try {
                    CastLogging.class.getMethod("install", (Class<?>[]) null).invoke(null, (Object[]) null);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * A null sink falls back to defaultBackend and a null sink2 to DelegatingLogSink.NOOP_SINK;
     * setting installed stops ensureInstalled from trying the bundled load.
     */
    public static void install(CastLogSink sink, LogBuffer sink2) {
        LogBackend target = sink;
        if (sink == null) {
            target = defaultBackend;
        }
        synchronized (lock) {
            backend = target;
            state.delegate = sink2 == null ? DelegatingLogSink.NOOP_SINK : sink2;
            installed = true;
        }
        // Called after the lock is released, passing the current static settings so the new
        // backend starts with the same configuration.
        target.applyConfig(debugEnabled, filter, diagnosticsEnabled, timeoutMs);
    }

    /**
     * Keeps a value on one log line, so "a\r\nb" becomes "a  b" with two spaces; null becomes "".
     */
    public static String sanitize(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }

    public final void error(String module, String event, String message, Exception error) {
        log(4, module, event, message, error);
    }

    public final void debug(String module, String event, String message) {
        log(2, module, event, message, null);
    }

    public final boolean isEnabled(String module, String event) {
        ensureInstalled();
        return backend.shouldLog(2, module, event);
    }

    /**
     * Levels used by this class are 2 for debug, 3 for warn and 4 for error.
     */
    public final void log(int level, String module, String event, String message, Exception error) {
        ensureInstalled();
        if (!backend.shouldLog(level, module, event)) {
            return;
        }
        EventBatch batch = new EventBatch(level, module, event, message);
        // Only the exception's simple class name and message are kept, passed through
        // SafeLogEvent.sanitize with 400; without an exception the payload is "".
        batch.payload = error == null ? "" : SafeLogEvent.sanitize(400, error.getClass().getSimpleName() + ": " + error.getMessage());
        SafeLogEvent safeLogEvent = new SafeLogEvent(batch);
        backend.deliver(safeLogEvent);
    }

    public final void warn(String module, String event, String message) {
        log(3, module, event, message, null);
    }
}
