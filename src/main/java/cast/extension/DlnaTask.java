/*
 * Runs one of several deferred DLNA receiver jobs through a single Runnable: the constructor
 * stores a kind selector and two untyped slots, and run() casts target and argument to the types
 * that kind needs. Kind 0 resumes a media route attempt, 1 completes an invite, 2 passes a
 * service-health snapshot to the receiver runtime, 3 polls a publisher restart until the HTTP
 * server and SSDP publisher are ready, 4 and 5 run a wrapped runnable, 6 delivers one GENA
 * notification, and any other kind refreshes an async cache entry. Kinds 0, 2, 3 and the cache
 * refresh first compare a generation, session or identity against current state and return without
 * acting when the job is stale, so a late task cannot overwrite newer state.
 */
package cast.extension;

import app.cache.net.DlnaSession;
import app.cache.net.ReceiverRuntime;
import app.cast.CastReceiver;
import app.cast.ProjectionSession;
import app.cast.StatusSnapshot;
import app.cast.timer.TaskRunnable;
import app.task.RuntimeStateHolder;
import com.pelvilia.receiver.airplay.StringHelpers;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class DlnaTask implements Runnable {

    /**
     * Second operand whose type depends on kind, such as a MediaRouteAttempt, an invite id string,
     * a RuntimeStateHolder, a restart policy or a wrapped runnable.
     */
    public final Object argument;
    /**
     * Object the task acts on; run() casts it to the type kind requires, so a mismatched pairing
     * fails with ClassCastException when the task runs, not when it is built.
     */
    public final Object target;
    /** Selects which task {@link #run()} performs. */
    public final int kind;

    /**
     * The parameter names fit only some kinds: the first value always becomes target and the
     * second becomes argument. For kind 2 the order is reversed, which the two-argument
     * constructor handles.
     */
    public DlnaTask(Object playerHandle, Object runtimeStateHolder, int check) {
        kind = check;
        target = playerHandle;
        argument = runtimeStateHolder;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MediaRoute route = (MediaRoute) target;
                MediaRouteAttempt attempt;
                long resumeGeneration;
                // The generation is read and compared under the route lock so the check sees a
                // consistent currentGeneration. The resume and Play command then run outside the
                // lock.
                synchronized (route) {
                    attempt = (MediaRouteAttempt) argument;
                    resumeGeneration = attempt.generation;
                    if (route.currentGeneration != resumeGeneration) {
                        route.logger.log("dlna-avtransport", "pending-projection-resume-stale",
                                "generation=" + attempt.generation + " currentGeneration=" + route.currentGeneration);
                        return;
                    }
                }
                // The resume uses the generation captured under the lock together with the
                // attempt's saved position and rate. Play is sent only if the attempt recorded a
                // play request.
                route.resumeAttempt(resumeGeneration, attempt.position, attempt.rate);
                if (attempt.playRequested) {
                    route.sendCommand("Play", attempt.sessionKey, attempt.rate);
                }

                return;
            }

            case 1: {
                CastExtensionService service = (CastExtensionService) target;
                ProjectionSession admission = service.admissionService;
                String inviteId = (String) argument;
                // The invite id is also the key for looking up the admission service's current
                // state, which is passed with false as the final argument.
                service.completeInvite(inviteId, admission.stateFor(inviteId), false);
                return;
            }

            case 2: {
                RuntimeStateHolder holder = (RuntimeStateHolder) argument;
                StatusSnapshot health = (StatusSnapshot) target;
                // The session's generation and receiver identify which runtime session produced
                // this snapshot; isCurrent rejects it once that session has been replaced.
                DlnaSession session = (DlnaSession) holder.payload;
                ReceiverRuntime runtime = session.service;
                long sessionId = session.generation;
                CastReceiver generation = session.receiver;
                ReceiverRuntime instance = ReceiverRuntime.INSTANCE;
                CastReceiver shell;
                synchronized (runtime) {
                    if (!runtime.isCurrent(sessionId, generation)) {
                        return;
                    }

                    // The shell is captured under the lock and notified after the lock is
                    // released, so onServiceStatus does not run while the runtime lock is held.
                    shell = runtime.runtimeShell;
                    runtime.serviceHealth = health;
                    runtime.clearStartingIfSettled(health);
                }

                if (shell != null) {
                    shell.onServiceStatus(health);
                }

                // The lock is taken again only to emit the service-health state change, after the
                // shell has seen the snapshot.
                synchronized (runtime) {
                    runtime.notifyState("service-health");
                }
                return;
            }

            case 3: {
                PlayerHandle player = (PlayerHandle) target;
                PublisherRestartPolicy restart = (PublisherRestartPolicy) argument;
                // Only the restart the player is still tracking is polled; a superseded restart
                // ends here without rescheduling.
                if (!player.isCurrentRestart(restart)) {
                    return;
                }

                String error;
                if (restart.httpServer != null && restart.httpServer.isRunning()) {
                    // While the server runs but SSDP is not both ready and publishing, the task
                    // reschedules itself every 50 ms until the current time in milliseconds from
                    // nanoTime reaches positionTracker.maximum. After that the restart fails; for
                    // example, a delay of 5000 produces "DLNA publisher restart timed out after
                    // 5000 ms."
                    if (!restart.ssdpPublisher.isAllReady() || !restart.ssdpPublisher.isPublishing()) {
                        if (System.nanoTime() / 1000000L >= restart.positionTracker.maximum) {
                            error = StringHelpers.appendAndBuild(
                                    new StringBuilder("DLNA publisher restart timed out after "),
                                    restart.delay, " ms.");
                            player.failRestart(restart, error);
                        } else {
                            player.scheduleRetry(restart, 50L);
                        }

                        return;
                    }

                    // Under the player lock, the active session id, HTTP server and metadata cache
                    // must still be this restart's, and its tracker must still be a listener.
                    // Otherwise another restart has taken over, and this one leaves without
                    // clearing status or finishing.
                    synchronized (player) {
                        if (restart.id != player.activeSessionId
                                || restart.httpServer != player.activePlayService
                                || restart.ssdpPublisher != player.activeMetadataCache
                                || !player.listeners.contains(restart.positionTracker)) {
                            return;
                        }
                        player.statusMessage = "";
                    }

                    // Subscribers are notified before the publisher re-announces.
                    player.ssdp.scheduleNotify();
                    player.publisher.refresh(restart.reason);
                    // Logs the ready event with the number of interfaces and locations the
                    // publisher is announcing on.
                    player.logger.debug("dlna-ssdp", restart.readyEvent, "interfaces=" + restart.ssdpPublisher.getInterfaces().size() + " locations=" + restart.ssdpPublisher.getLocations().size());
                    // finishRestart runs only after the notify was scheduled and the publisher
                    // refreshed.
                    player.finishRestart();
                    return;
                }

                // When the server is absent or not running, the failure message is the server's
                // recorded startError if it is non-empty. Otherwise it is a generic "missing" or
                // "unhealthy" text.
                DlnaHttpServer server = restart.httpServer;
                if (server == null) {
                    error = "DLNA HTTP server missing during publisher restart.";
                } else {
                    error = server.startError;
                }

                if (error != null && !error.isEmpty()) {
                    player.failRestart(restart, error);
                    return;
                }

                error = "DLNA HTTP server became unhealthy during publisher restart.";
                player.failRestart(restart, error);
                return;
            }

            case 4: {
                SsdpExecutor ssdpExecutor = (SsdpExecutor) target;
                // Records the executor's queue length just before the wrapped runnable runs, as a
                // snapshot of the backlog.
                ssdpExecutor.queuedTasks = ssdpExecutor.executor.getQueue().size();
                ((Runnable) argument).run();
                return;
            }

            case 5: {
                UpnpEventPublisher publisher = (UpnpEventPublisher) target;
                boolean hasRenderingSubscription = false;
                // Expired subscriptions are pruned first, so only live ones count. A match is a
                // case-insensitive "rendering" substring in the service type.
                synchronized (publisher) {
                    publisher.removeExpired();
                    Iterator iterator = publisher.subscriptions.iterator();

                    while (iterator.hasNext()) {
                        if (UpnpEventPublisher.containsIgnoreCase(((EventSubscription) iterator.next()).serviceType, "rendering")) {
                            hasRenderingSubscription = true;
                            break;
                        }
                    }
                }

                if (hasRenderingSubscription) {
                    // The action runs only if at least one rendering subscriber exists, and any
                    // RuntimeException it throws is swallowed so it does not reach the executor
                    // thread.
                    try {
                        ((ActionTask) argument).run();
                        return;
                    } catch (RuntimeException e1) {
                        return;
                    }
                }

                return;
            }

            case 6: {
                UpnpEventPublisher publisher = (UpnpEventPublisher) target;
                EventSubscription subscription = (EventSubscription) argument;
                if (subscription.active) {
                    try {
                        // Tries the subscription's callback URLs in order and stops at the first
                        // one that sendNotify accepts.
                        Iterator iterator = subscription.callbacks.iterator();

                        do {
                            if (!iterator.hasNext()) {
                                // No callback accepted the notification.
                                if (subscription.incrementRetry() >= 3) {
                                    synchronized (publisher) {
                                        ++publisher.failureCount;
                                    }

                                    publisher.log.warn("dlna-gena", "notify-remove", "sid=" + subscription.sid + " path=" + subscription.serviceType + " failures=" + subscription.retryCount);
                                    publisher.unsubscribe(subscription.sid);
                                    return;
                                }

                                return;
                            }
                        }
                        while (!publisher.sendNotify(subscription, (String) iterator.next()));

                        // A successful delivery counts as a change and resets the retry counter,
                        // so only consecutive undelivered notifications lead to removal.
                        synchronized (publisher) {
                            ++publisher.changeCount;
                        }

                        subscription.resetRetry();
                        return;
                    } catch (Exception e) {
                        synchronized (publisher) {
                            ++publisher.failureCount;
                            return;
                        }
                    }
                }

                return;
            }
            default: {

                // Refreshes an AsyncValueCache entry. The thread is renamed to the cache key while
                // the supplier runs, and every exit path restores the name and clears the
                // refreshing flag.
                Thread currentThread = Thread.currentThread();
                String originalName = currentThread.getName();

                try {
                    AsyncValueCache cache = (AsyncValueCache) target;
                    if (cache.enabled) {
                        // Identity comparison: the refresh proceeds only if the state still holds
                        // this exact VersionedValue. Any newer state counts the refresh as skipped.
                        if (cache.state.get() == (VersionedValue) argument) {
                            currentThread.setName(cache.cacheKey);
                            // A null supplier, a null value, or the cache being disabled while the
                            // supplier ran all count as a skipped refresh.
                            Object value = cache.supplier == null ? null : cache.supplier.supply();
                            if (value != null && cache.enabled) {
                                AtomicReference state = cache.state;
                                VersionedValue current = (VersionedValue) argument;
                                // The new entry keeps the version of the one it replaces and
                                // stamps the load time in milliseconds.
                                VersionedValue refreshed = new VersionedValue(current.version, System.nanoTime() / 1000000L, value);
                                boolean swapped = false;

                                // compareAndSet is retried only while the state still holds the
                                // same entry. If another thread has swapped in a different entry,
                                // the loop ends and the refresh counts as skipped.
                                do {
                                    if (state.compareAndSet(current, refreshed)) {
                                        // versionCounter advances only when this refresh actually
                                        // replaced the entry.
                                        cache.versionCounter.incrementAndGet();
                                        swapped = true;
                                        break;
                                    }
                                }
                                while (state.get() == current);

                                if (!swapped) {
                                    cache.skippedRefreshes.incrementAndGet();
                                }
                            } else {
                                cache.skippedRefreshes.incrementAndGet();
                            }
                        } else {
                            cache.skippedRefreshes.incrementAndGet();
                        }
                    } else {
                        cache.skippedRefreshes.incrementAndGet();
                    }
                } catch (Throwable failure) {
                    try {
                        ((AsyncValueCache) target).skippedRefreshes.incrementAndGet();
                    } catch (Throwable nested) {
                        ((AsyncValueCache) target).refreshing.set(false);
                        currentThread.setName(originalName);
                        throw nested;
                    }

                    ((AsyncValueCache) target).refreshing.set(false);
                    currentThread.setName(originalName);
                    return;
                }

                ((AsyncValueCache) target).refreshing.set(false);
                currentThread.setName(originalName);
            }
        }
    }

    /**
     * Builds a kind 2 task with the holder in argument and the snapshot in target, matching the
     * casts in run().
     */
    public DlnaTask(RuntimeStateHolder holder, StatusSnapshot snapshot) {
        kind = 2;
        argument = holder;
        target = snapshot;
    }
}
