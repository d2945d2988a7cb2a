/*
 * Runs a delayed step for one of four owners and drops it when the generation captured at
 * scheduling no longer matches the owner's current one. Kind 0 calls publishAll on a runtime media
 * adapter. Kind 1 expires a route's pending projection attempt. Kind 2 pushes a UPnP publisher's
 * subscription list. Any other kind performs one tick of a progress ticker and schedules the next.
 */
package app.cast.dlna;

import com.pelvilia.receiver.screenruntime.castadapter.AndroidRuntimeMediaAdapter;

import app.capability.ProgressTicker;
import app.cast.CastUiController;
import cast.extension.MediaRouteAttempt;
import cast.extension.MediaRoute;
import cast.extension.UpnpEventPublisher;

import java.util.ArrayList;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final long generation;

    public DeferredAction(Object owner, long generation, int kind) {
        this.kind = kind;
        this.target = owner;
        this.generation = generation;
    }

    private void expireProjection() {
        synchronized ((MediaRoute) this.target) {
            MediaRouteAttempt attempt = ((MediaRoute) this.target).pendingAttempt;
            if (attempt != null) {
                // Only the attempt this task was scheduled for is expired; a newer attempt with
                // another generation stays pending.
                if (attempt.generation == this.generation) {
                    ((MediaRoute) this.target).pendingAttempt = null;
                    ((MediaRoute) this.target).abandon(attempt.request);
                    CastUiController uiController = ((MediaRoute) this.target).uiController;
                    if (uiController != null) {
                        uiController.showMessage("投屏请求已失效，请重新投屏", false);
                    }
                    ((MediaRoute) this.target).events.record("dlna-avtransport", "pending-projection-expired", "generation=" + this.generation);
                }
            }
        }
    }

    private void flushPendingList() {
        ArrayList list;
        // The list is taken under the publisher's lock but enqueued after the lock is released, so
        // enqueueAll runs without holding the monitor.
        synchronized ((UpnpEventPublisher) this.target) {
            long expected = this.generation;
            UpnpEventPublisher publisher = (UpnpEventPublisher) this.target;
            if (expected != publisher.stateVersion) {
                return;
            }
            // stateLoaded is cleared even when there is no canvas state, in which case nothing is
            // pushed.
            publisher.stateLoaded = false;
            if (publisher.canvasState == null) {
                return;
            }
            // cachedTime is set in milliseconds derived from the monotonic nanosecond clock.
            publisher.cachedTime = System.nanoTime() / 1000000;
            list = ((UpnpEventPublisher) this.target).getCastExtensionSubscriptions();
        }
        ((UpnpEventPublisher) this.target).enqueueAll(list);
    }

    @Override
    public final void run() {
        boolean isCurrent = true;
        switch (kind) {
            case 0:
                long generation = this.generation;
                AndroidRuntimeMediaAdapter adapter = (AndroidRuntimeMediaAdapter) this.target;
                try {
                    adapter.publishAll();
                    return;
                } finally {
                    adapter.flushScheduled.set(false);
                    if (adapter.generation.get() != generation) {
                        adapter.scheduleFlush();
                    }
                }
            case 1:
                expireProjection();
                return;
            case 2:
                flushPendingList();
                return;
            default:
                ProgressTicker ticker = (ProgressTicker) this.target;
                long tickGeneration = this.generation;
                synchronized (ticker) {
                    ticker.scheduled = null;
                    // A stale tick only clears the scheduled handle and counts a missed tick.
                    if (tickGeneration != ticker.generation) {
                        isCurrent = false;
                    }
                    if (!isCurrent) {
                        ticker.missedTicks++;
                    }
                }
                if (isCurrent) {
                    boolean keepRunning = false;
                    try {
                        // An inactive endpoint still counts as a successful tick, but it stops the
                        // loop through the reset below.
                        keepRunning = ticker.endpoint.isActive();
                        if (keepRunning) {
                            ticker.endpoint.session.pollPosition();
                        }
                        synchronized (ticker) {
                            ticker.tickCount++;
                            ticker.consecutiveFailures = 0;
                        }
                    } catch (Throwable unused) {
                        // Give up after five failures in a row
                        synchronized (ticker) {
                            ticker.failureCount++;
                            int failures = ticker.consecutiveFailures + 1;
                            ticker.consecutiveFailures = failures;
                            if (failures >= 5) {
                                isCurrent = false;
                            }
                            // A failure below the limit keeps the ticker running. For example, the
                            // fourth failure in a row leaves consecutiveFailures at 4 and
                            // reschedules, while the fifth resets.
                            keepRunning = isCurrent;
                        }
                    }
                    if (!keepRunning) {
                        ticker.reset();
                        return;
                    }
                    synchronized (ticker) {
                        // The generation is checked again because it may have changed while the
                        // tick ran outside the lock.
                        if (tickGeneration == ticker.generation) {
                            ticker.scheduleTick(tickGeneration);
                        }
                    }
                    return;
                }
                return;
        }
    }
}
