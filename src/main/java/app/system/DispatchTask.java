/*
 * Runs on the page handler and does one of three jobs chosen by kind. Kind 0 runs the queue's
 * state listener, kind 1 drains queued batches, and any other kind ends a back navigation that was
 * not confirmed in time. Draining takes each batch under the queue lock, checks that it is still
 * current, makes the page call outside the lock and records the receipt under the lock again. A
 * back with history goes in flight and waits; a back without history asks for exit confirmation
 * and ends the drain.
 */
package app.system;

import app.playback.TimedSink;
import app.player.ui.SelectionState;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final NavigationQueue queue;

    public DispatchTask(NavigationQueue queue, int kind) {
        this.kind = kind;
        this.queue = queue;
    }

    /**
     * flushPending clears flushScheduled before it reads the listener. Any publish made while the
     * listener runs can then post another flush. The listener itself runs outside the lock.
     */
    private void flushPending() {
        NavigationQueue queue = this.queue;
        StateCheckTask listener;
        synchronized(queue) {
            queue.flushScheduled = false;
            listener = queue.listener;
        }

        if(listener != null) {
            listener.run();
        }
    }

    private void drainQueue() {
        NavigationQueue queue = this.queue;
        // Each run handles at most 8 batches; any that remain are reposted below as a new task, so
        // other handler work can run in between.
        for(int iteration = 0; iteration < 8; ++iteration) {
            CommandBatch batch;
            TimedSink sink;
            String result;
            String reason;
            SelectionState afterState;
            synchronized(queue) {
                // While a back navigation is in flight nothing else is dispatched. Clearing
                // dispatchScheduled lets scheduleDispatch post again once that navigation
                // completes.
                if(queue.inFlight != null) {
                    queue.dispatchScheduled = false;
                    return;
                }

                batch = (CommandBatch)queue.commands.pollFirst();
                sink = queue.sink;
                if(batch == null) {
                    queue.dispatchScheduled = false;
                    return;
                }

                // A batch whose sink or identity is gone, or whose generation no longer matches,
                // is reported stale without touching the page, and the loop moves on.
                if(sink == null || queue.closed || !queue.identityChecker.isReady() || batch.command.timestamp != queue.navGeneration) {
                    queue.completeEntry(batch, "stale", "staleIdentity");
                    continue;
                }

                result = "executed";
                reason = "";
                afterState = null;
            }

            try {
                SelectionState beforeState = WebPageSession.scrollState((WebPageSession)sink.target);
                // Back depends on optionA of the state before the call, which the queue publishes
                // as canGoBack.
                if("back".equals(batch.command.type)) {
                    if(beforeState.optionA) {
                        synchronized(queue) {
                            queue.inFlight = batch;
                            int foregroundIndex;
                            if(((WebPageSession)sink.target).webView == null) {
                                foregroundIndex = -1;
                            }
                            else {
                                foregroundIndex = ((WebPageSession)sink.target).webView.copyBackForwardList().getCurrentIndex();
                            }

                            // backIndex holds the history index expected after going back: current
                            // index 3 gives 2, and with no web view it is -1 - 1 = -2.
                            queue.backIndex = foregroundIndex - 1;
                            queue.dispatchScheduled = false;
                            // The timeout task fires after 5000 ms unless completePending removes
                            // it first. If the post fails, nothing would ever end the back, so it
                            // is failed and every queued batch is rejected at once.
                            if(!((WebPageSession)queue.host.payload).module.handler.postDelayed(queue.timeoutTask, 5000L)) {
                                queue.completePending("failed", "dispatchFailed");
                                queue.rejectAll("stale", "navigationUnconfirmed");
                                return;
                            }
                        }

                        // goBack runs outside the lock. The batch stays inFlight and the drain
                        // ends here, so later batches wait until the navigation is confirmed or
                        // times out.
                        if(((WebPageSession)sink.target).isActive() && ((WebPageSession)sink.target).webView != null) {
                            ((WebPageSession)sink.target).webView.goBack();
                        }

                        return;
                    }

                    // Without history, back becomes an exit request. The batch is marked accepted
                    // with confirmationPending and all other queued batches are rejected as busy;
                    // submit also refuses new input while awaitingConfirm is set.
                    synchronized(queue) {
                        queue.awaitingConfirm = batch;
                        queue.dispatchScheduled = false;
                        queue.completeEntry(batch, "accepted", "confirmationPending");
                        queue.rejectAll("busy", "confirmationPending");
                    }

                    try {
                        sink.showExitConfirm(new DispatchConfirmation(queue, batch, sink));
                    }
                    catch(RuntimeException unused_ex) {
                        synchronized(queue) {
                            if(queue.awaitingConfirm == batch) {
                                queue.awaitingConfirm = null;
                                queue.completeEntry(batch, "failed", "engineUnavailable");
                            }
                        }
                    }

                    return;
                }

                String command = batch.command.direction;
                // Merged scrolls run as one call with the summed amount; three scrolls of 200
                // become one scroll of 600.
                sink.scrollByRatio(batch.totalDuration, command);
                afterState = WebPageSession.scrollState((WebPageSession)sink.target);
                // An unchanged position means the scroll hit an edge.
                if(afterState.mode == beforeState.mode && afterState.index == beforeState.index) {
                    result = "boundary";
                }
            }
            catch(RuntimeException unused_ex) {
                // A failure after the back batch went in flight clears it, rejects the rest and
                // restarts dispatch. Any other failure only marks this batch as failed.
                synchronized(queue) {
                    if(queue.inFlight == batch) {
                        queue.completePending("failed", "engineUnavailable");
                        queue.rejectAll("stale", "navigationUnconfirmed");
                        queue.scheduleDispatch();
                        return;
                    }

                    result = "failed";
                    reason = "engineUnavailable";
                }
            }

            synchronized(queue) {
                // Bounds are stored only while the generation still matches, so a page that
                // changed meanwhile keeps its own bounds.
                if(afterState != null && !queue.closed && batch.command.timestamp == queue.navGeneration) {
                    queue.scrollBounds = afterState;
                }

                // A scroll that finished after the generation changed or the queue closed is
                // reported stale, which overrides executed or boundary.
                if("scroll".equals(batch.command.type) && (queue.closed || batch.command.timestamp != queue.navGeneration)) {
                    result = "stale";
                    reason = "navigationChanged";
                }

                queue.completeEntry(batch, result, reason);
            }
        }

        synchronized(queue) {
            // dispatchScheduled stays true only while batches remain and the repost succeeds. A
            // failed repost rejects every waiting batch as busy.
            boolean empty = queue.commands.isEmpty();
            queue.dispatchScheduled = !empty;
            if(!empty && !((WebPageSession)queue.host.payload).module.handler.post(new DispatchTask(queue, 1))) {
                queue.dispatchScheduled = false;
                queue.rejectAll("busy", "dispatchFailed");
            }
        }
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                this.flushPending();
                return;
            }
            case 1: {
                this.drainQueue();
                return;
            }
            default: {
                // This is the timeout path: a back navigation still in flight after 5000 ms is
                // reported unconfirmed, queued batches are rejected, and dispatch restarts.
                NavigationQueue queue = this.queue;
                synchronized(queue) {
                    if(queue.inFlight != null) {
                        queue.completePending("unconfirmed", "historyTimeout");
                        queue.rejectAll("stale", "navigationUnconfirmed");
                        queue.scheduleDispatch();
                    }
                }
            }
        }
    }
}
