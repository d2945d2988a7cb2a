package cast.extension;

import android.os.Handler;
import android.os.Looper;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.SeekSource;
import app.capability.SessionFlags;
import app.cast.CastLog;
import app.cast.CastUiController;
import app.cast.CodeSource;
import app.cast.EventSink;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.dlna.DeferredAction;

/**
 * The AVTransport media route (log tag "dlna-avtransport"): the one path by which the DLNA
 * renderer's loads and transport commands reach the playback session. A load opens a new
 * generation, tells the event sink (which brings up the player UI) and waits as the pending
 * attempt until the UI hands its endpoint back (handleEndpoint); without a UI controller it
 * resumes at once. An attempt not resumed within PENDING_TIMEOUT_MS expires. Every command runs
 * under a StateGuard of its generation, so commands of a replaced load are dropped.
 */
public final class MediaRoute {
    public static final String TAG = "dlna-avtransport";
    public static final long PENDING_TIMEOUT_MS = 30000L;

    public final PlaybackSession player;
    public final RouteLog logger;
    public final RouteLog events;
    public final Object snapshotLock = new Object();
    public final Object sessionLock = new Object();
    public final ChangeSignal changeSignal = new ChangeSignal();
    /** The route is its own generation tracker (isCurrent). */
    public final MediaRoute generationTracker = this;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile long currentEpoch;
    public volatile ReceiverEndpoint currentSnapshot;
    public EventSink currentSource;
    public volatile long currentGeneration;
    public volatile long mediaGeneration;
    public CodeSource codeSource;
    public EventSink eventSink = EventSink.NOOP;
    public long eventSinkVersion;
    public EventSink listener = EventSink.NOOP;
    public MediaRouteAttempt pendingAttempt;
    public CastUiController uiController;
    public long changeCount;
    public ProjectionSession session;
    public ProjectionSession projection;
    public ProjectionSession projectionSession;
    /** The subscription whose owner is the current load's callbacks (SourceWatcher). */
    public final SubscriptionState subscriptionState = new SubscriptionState();
    /** The guard of the current load and the scope its commands run under. */
    public GenerationGuard activeGuard;
    public StateGuard scope;

    public MediaRoute(PlaybackSession player, CastLog log) {
        this.player = player;
        this.logger = new RouteLog(log);
        this.events = this.logger;
    }

    /** True while generation is the route's current one and the given scope is ready. */
    public final boolean isCurrent(long generation, SessionFlags flags) {
        return generation == currentGeneration && flags.isReady();
    }

    /**
     * Opens a new generation for the request and keeps it as the pending attempt until the UI's
     * endpoint arrives; returns that generation.
     */
    public final long load(PlaybackRequest request, String sessionKey, float rate) {
        MediaRouteAttempt attempt;
        boolean resumeNow;
        synchronized (this) {
            MediaRouteAttempt previous = pendingAttempt;
            if (previous != null) abandon(previous.request);
            long generation;
            EventSink sink = eventSink;
            synchronized (sessionLock) {
                generation = ++currentGeneration;
                currentSource = sink;
            }
            mediaGeneration++;
            changeCount++;
            activeGuard = new GenerationGuard(this, sink, sink.beginBatch(request.source.source),
                    currentSnapshot, generation, currentEpoch);
            scope = new StateGuard(this, generation, mediaGeneration, activeGuard);
            attempt = new MediaRouteAttempt(generation, request, sessionKey, rate);
            pendingAttempt = attempt;
            resumeNow = uiController == null || currentSnapshot != null;
            events.record(TAG, "load", "generation=" + generation + " waitForUi=" + !resumeNow);
        }
        if (resumeNow) {
            new DlnaTask(this, attempt, 0).run();
        } else {
            handler.postDelayed(new DeferredAction(this, attempt.generation, 1), PENDING_TIMEOUT_MS);
        }
        return attempt.generation;
    }

    /** The player UI's endpoint: it becomes the current snapshot and resumes a pending attempt. */
    public final void handleEndpoint(ReceiverEndpoint endpoint) {
        synchronized (snapshotLock) {
            currentSnapshot = endpoint;
        }
        MediaRouteAttempt attempt;
        synchronized (this) {
            attempt = pendingAttempt;
        }
        if (endpoint != null && attempt != null) {
            new DlnaTask(this, attempt, 0).run();
        }
    }

    /**
     * Loads the pending attempt of this generation into the player at the given position and
     * rate. A resume of another generation, or of an attempt already taken, does nothing.
     */
    public final void resumeAttempt(long generation, long position, float rate) {
        MediaRouteAttempt attempt;
        StateGuard guard;
        synchronized (this) {
            attempt = pendingAttempt;
            if (attempt == null || attempt.generation != generation) return;
            pendingAttempt = null;
            guard = scope;
        }
        player.prepare(attempt.request, rate, rate != 1.0F, guard, guard);
        if (position > 0L) player.seek(position, SeekSource.DLNA_SEEK);
        logger.log(TAG, "pending-projection-resume", "generation=" + generation + " position=" + position);
    }

    /**
     * Play, Pause or Stop for the load under sessionKey. While its attempt waits, Play is kept in
     * it and Stop abandons it. Answers false when there is no load to command.
     */
    public final boolean sendCommand(String action, String sessionKey, float rate) {
        StateGuard guard;
        GenerationGuard stopGuard;
        long generation;
        synchronized (this) {
            MediaRouteAttempt attempt = pendingAttempt;
            if (attempt != null && attempt.sessionKey.equals(sessionKey)) {
                if ("Play".equals(action)) {
                    attempt.playRequested = true;
                    if (rate > 0F) attempt.rate = rate;
                    return true;
                }
                if ("Stop".equals(action)) {
                    pendingAttempt = null;
                    abandon(attempt.request);
                    return true;
                }
                return false;
            }
            guard = scope;
            stopGuard = activeGuard;
            generation = currentGeneration;
        }
        if ("Play".equals(action)) {
            if (guard == null || !guard.isReady()) return false;
            player.play(guard, false);
            if (rate > 0F && rate != player.getPlaybackSpeed()) player.setSpeed(rate);
        } else if ("Pause".equals(action)) {
            if (guard == null || !guard.isReady()) return false;
            player.pause();
        } else if ("Stop".equals(action)) {
            // The runtime hears the sender's stop through the load's guard first (its stop
            // decision and grace), then the player stops.
            if (stopGuard != null) {
                stopGuard.tryRun(player.getCurrentMedia(), new ReceiverAdapter(this, generation, 0), null);
            }
            player.requestStop(null);
        } else {
            return false;
        }
        logger.log(TAG, "command", action + " key=" + sessionKey);
        return true;
    }

    /** Seeks the current load; a waiting attempt keeps the position for its resume. */
    public final void seek(long positionMs) {
        synchronized (this) {
            MediaRouteAttempt attempt = pendingAttempt;
            if (attempt != null) {
                attempt.position = positionMs;
                return;
            }
        }
        player.seek(positionMs, SeekSource.DLNA_SEEK);
    }

    /** Drops a request that will not be played: its generation's guards stop being ready. */
    public final synchronized void abandon(PlaybackRequest request) {
        mediaGeneration++;
        changeCount++;
        events.record(TAG, "abandon", "generation=" + currentGeneration);
    }

    /** Wakes whoever waits on the route for a changed event sink. */
    public static final class ChangeSignal {
        public final synchronized void signal() {
            notifyAll();
        }
    }

    /** The route's log under the "dlna-avtransport" tag: log for traces, record for events. */
    public static final class RouteLog {
        public final CastLog log;

        public RouteLog(CastLog log) {
            this.log = log;
        }

        public final void log(String tag, String event, String detail) {
            if (log != null) log.debug(tag, event, detail);
        }

        public final void record(String tag, String event, String detail) {
            if (log != null) log.log(3, tag, event, detail, null);
        }
    }
}
