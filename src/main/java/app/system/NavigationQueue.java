/*
 * Admits remote and local navigation commands, queues them as batches, runs them through
 * DispatchTask on the page handler, and keeps a bounded map of receipts keyed by request id. Every
 * state change calls publishState, which builds a new snapshot and posts the listener;
 * getStateJson renders a snapshot once and caches the result. The mutable fields are guarded by
 * this object's monitor, which DispatchTask and DispatchConfirmation also lock. A command whose
 * generation does not match navGeneration is stale, and close ends all pending work.
 */
package app.system;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.cache.net.MatchCondition;
import app.capability.ChannelResult;
import app.capability.InputEvent;
import app.capability.SessionFlags;
import app.playback.ComponentHolder;
import app.playback.TimedSink;
import app.player.ui.SelectionState;
import app.task.RuntimeStateHolder;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

/** Serializes navigation and scroll commands on the page handler and tracks their receipts. */
public final class NavigationQueue {
    public final RuntimeStateHolder host;
    public TimedSink sink;
    public final MatchCondition identityChecker;
    /**
     * commands holds the batches waiting to run; submit stops adding new batches at 8, though
     * merging can still grow the last one.
     */
    public final ArrayDeque commands = new ArrayDeque<>();
    /**
     * responses maps each request id to its QueuedCommand in insertion order, capped at 64. It is
     * used both to detect duplicates and to publish receipts.
     */
    public final LinkedHashMap responses = new LinkedHashMap<>();
    /**
     * inFlight is a back batch waiting for navigation, and awaitingConfirm is an exit batch
     * waiting for the user. While either is set nothing new is dispatched, and awaitingConfirm
     * also makes submit answer busy.
     */
    public CommandBatch inFlight;
    public CommandBatch awaitingConfirm;
    public StateCheckTask listener;
    public volatile NavigationState snapshot;
    public final DispatchTask timeoutTask = new DispatchTask(this, 2);
    public long navGeneration = 1L;
    public long stateRevision = 1L;
    public long lastSequence;
    public long localCounter;
    public long rateWindowStart;
    public int rateCount;
    public int backIndex;
    public boolean loading = true;
    /**
     * Every flag starts false, so nothing is reported as possible until the first bounds arrive.
     */
    public SelectionState scrollBounds = new SelectionState(0, 0, false, false, false, false, false);
    public boolean dispatchScheduled;
    public boolean flushScheduled;
    public boolean closed;

    public NavigationQueue(RuntimeStateHolder host, TimedSink sink, MatchCondition runtime) {
        this.host = host;
        this.sink = sink;
        this.identityChecker = runtime;
        // Publishing here gives snapshot a value before any caller reads getStateJson.
        this.publishState();
    }

    public final QueuedCommand addResponse(InputEvent input, String status, String reason) {
        QueuedCommand pending = new QueuedCommand(input, status, reason);
        // Eviction only happens once 64 receipts are stored.
        if (this.responses.size() >= 64) {
            String oldest = null;
            Iterator iterator = this.responses.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!"accepted".equals(((QueuedCommand) entry.getValue()).result.status)) {
                    oldest = (String) entry.getKey();
                    break;
                }
            }
            // Evict the oldest receipt that is no longer accepted.
            if (oldest != null) {
                this.responses.remove(oldest);
            }
        }
        // If every stored receipt is still accepted, nothing was evicted, so the new receipt is
        // not stored, but its result is still returned to the caller.
        if (this.responses.size() < 64) {
            this.responses.put(input.id, pending);
        }
        this.publishState();
        return pending;
    }

    public final void scheduleDispatch() {
        // Only one drain task is posted at a time, and none while a back batch is in flight; the
        // drain reposts itself when work remains.
        if (this.closed || this.dispatchScheduled || this.inFlight != null || this.commands.isEmpty()) {
            return;
        }
        this.dispatchScheduled = true;
        DispatchTask task = new DispatchTask(this, 1);
        // A failed post means nothing would drain the queue, so every waiting batch is answered
        // busy instead of being left as accepted.
        if (!((WebPageSession) this.host.payload).module.handler.post(task)) {
            this.dispatchScheduled = false;
            this.rejectAll("busy", "dispatchFailed");
        }
    }

    public final void rejectAll(String status, String reason) {
        // Each batch is removed before it is completed, leaving commands empty; inFlight and
        // awaitingConfirm are not touched.
        for (CommandBatch entry = (CommandBatch) this.commands.pollFirst();
                entry != null;
                entry = (CommandBatch) this.commands.pollFirst()) {
            this.completeEntry(entry, status, reason);
        }
    }

    public final void completePending(String status, String reason) {
        CommandBatch pending = this.inFlight;
        if (pending == null) {
            return;
        }
        this.inFlight = null;
        ((WebPageSession) this.host.payload).module.handler.removeCallbacks(this.timeoutTask);
        this.completeEntry(pending, status, reason);
    }

    public final void completeEntry(CommandBatch entry, String status, String reason) {
        Iterator iterator = entry.items.iterator();
        while (iterator.hasNext()) {
            QueuedCommand command = (QueuedCommand) iterator.next();
            // Each merged command gets its own receipt with its own id but the same status and
            // reason. The QueuedCommand objects are the ones held in responses, so the next
            // publish includes the new receipts.
            command.result = new ChannelResult(command.command.id, status, reason);
        }
        this.publishState();
    }

    public final void publishState() {
        // Receipts are copied in insertion order, so the oldest stored request comes first.
        ChannelResult[] current = new ChannelResult[this.responses.size()];
        int index = 0;
        for (Object value : this.responses.values()) {
            current[index++] = ((QueuedCommand) value).result;
        }
        // stateRevision goes up on every publish; the constructor's call, for example, moves it
        // from 1 to 2, which lets readers order snapshots.
        this.snapshot = new NavigationState(
                this.navGeneration, this.lastSequence, ++this.stateRevision,
                this.loading, this.closed, this.scrollBounds, current);
        // flushScheduled collapses many publishes into one listener run. The posted task clears
        // it, or it is cleared here if the post fails.
        if (this.listener != null && !this.flushScheduled) {
            this.flushScheduled = true;
            DispatchTask task = new DispatchTask(this, 0);
            if (!((WebPageSession) this.host.payload).module.handler.post(task)) {
                this.flushScheduled = false;
            }
        }
    }

    public final String getStateJson() {
        NavigationState current = this.snapshot;
        // A snapshot's rendering is built once and stored on it; each publish makes a new snapshot
        // that starts with no cached string.
        String cached = current.cachedJson;
        if (cached != null) {
            return cached;
        }
        // Once the queue is closed, every capability is reported false whatever the last bounds
        // said, while scrollBoundsKnown is always written as true.
        StringBuilder builder = new StringBuilder("{\"navigationGeneration\":")
                .append(current.navigationGeneration)
                .append(",\"lastControlSequence\":").append(current.lastControlSequence)
                .append(",\"stateRevision\":").append(current.stateRevision)
                .append(",\"loading\":").append(current.loading)
                .append(",\"closed\":").append(current.closed)
                .append(",\"canGoBack\":").append(!current.closed && current.scrollBounds.optionA)
                .append(",\"scrollBoundsKnown\":true,\"canScrollUp\":")
                .append(!current.closed && current.scrollBounds.optionB)
                .append(",\"canScrollDown\":").append(!current.closed && current.scrollBounds.unused)
                .append(",\"canScrollLeft\":").append(!current.closed && current.scrollBounds.hasExtra)
                .append(",\"canScrollRight\":").append(!current.closed && current.scrollBounds.compact)
                .append(",\"receipts\":[");
        boolean first = true;
        for (ChannelResult receipt : current.receipts) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append("{\"requestId\":\"").append(receipt.requestId)
                    .append("\",\"status\":\"").append(receipt.status)
                    .append("\",\"reason\":\"").append(receipt.reason).append("\"}");
        }
        current.cachedJson = builder.append("]}").toString();
        return current.cachedJson;
    }

    /** Thread-safe synchronous admission and enqueue decision. */
    public final ChannelResult submit(InputEvent input, SessionFlags identity, boolean trustedId) {
        synchronized (this) {
            // Ids starting with local: are reserved for submitLocal, so a remote request using one
            // is refused.
            if (!trustedId && input.id.startsWith("local:")) {
                return new ChannelResult(input.id, "unsupported", "reservedRequestId");
            }
            QueuedCommand existing = (QueuedCommand) this.responses.get(input.id);
            // A repeated id with the same payload returns the stored receipt, so a resend gets the
            // same answer. A different payload under the same id is a conflict, and nothing is
            // stored.
            if (existing != null) {
                return existing.command.describe().equals(input.describe())
                        ? existing.result : new ChannelResult(input.id, "conflict", "payloadConflict");
            }
            if (!input.isValid()) {
                return new ChannelResult(input.id, "unsupported", "invalidCommand");
            }
            // Remote sequences must strictly increase: with lastSequence 5, sequence 5 is stale
            // and sequence 6 is admitted and becomes the new last. The stale receipt is stored, so
            // a resend gets the same answer.
            if (!trustedId && input.sequence <= this.lastSequence) {
                return this.addResponse(input, "stale", "sequenceExpired").result;
            }
            if (!trustedId) {
                this.lastSequence = input.sequence;
            }
            // lastSequence has already advanced at this point, so a command rejected here still
            // uses up its sequence number.
            if (this.closed || !this.identityChecker.isReady() || !identity.isReady() || input.timestamp != this.navGeneration) {
                return this.addResponse(input, "stale", "staleIdentity").result;
            }
            if (this.awaitingConfirm != null) {
                return this.addResponse(input, "busy", "confirmationPending").result;
            }
            // While the page is loading, only back is admitted.
            if (this.loading && !"back".equals(input.type)) {
                return this.addResponse(input, "busy", "loading").result;
            }
            long now = SystemClock.elapsedRealtime();
            // Each fixed one-second window allows 30 accepted commands. The 31st within 1000 ms of
            // the window start is busy with rateLimited, and rejected commands do not count toward
            // the limit.
            if (now - this.rateWindowStart >= 1000L) {
                this.rateWindowStart = now;
                this.rateCount = 0;
            }
            if (this.rateCount >= 30) {
                return this.addResponse(input, "busy", "rateLimited").result;
            }
            CommandBatch tail = (CommandBatch) this.commands.peekLast();
            // Consecutive scrolls in the same direction are merged into one batch.
            boolean merge = tail != null && "scroll".equals(input.type) && "scroll".equals(tail.command.type)
                    && tail.command.direction.equals(input.direction) && tail.command.timestamp == input.timestamp
                    && tail.items.size() < 8 && tail.totalDuration + input.amount <= 1000;
            // A batch can hold at most 8 merged commands and a total amount of 1000. Five scrolls
            // of 200 fit, but a sixth starts a new batch. A merge skips the size check because it
            // adds no batch.
            if (!merge && this.commands.size() >= 8) {
                return this.addResponse(input, "busy", "queueFull").result;
            }
            this.rateCount++;
            QueuedCommand entry = this.addResponse(input, "accepted", "");
            if (merge) {
                tail.items.add(entry);
                tail.totalDuration += input.amount;
            } else {
                this.commands.addLast(new CommandBatch(entry));
            }
            this.scheduleDispatch();
            this.publishState();
            return entry.result;
        }
    }

    /** Submits a locally generated command; local ids skip the sequence checks. */
    public final void submitLocal(String command, String value) {
        InputEvent input;
        synchronized (this) {
            // Local ids count up from local:1, use the counter as the sequence, and target the
            // current generation.
            input = new InputEvent(
                    "local:" + (++this.localCounter), this.localCounter,
                    this.navGeneration, command, value, 200);
        }
        // submit runs after the first lock is released, so if the generation changes in between,
        // the command is answered stale. identityChecker is passed as the identity, so only its
        // readiness is checked.
        this.submit(input, this.identityChecker, true);
    }

    public final synchronized void setScrollBounds(SelectionState latest) {
        if (!this.closed) {
            // The first bounds report ends loading; after that, commands other than back are
            // admitted.
            this.loading = false;
            this.scrollBounds = latest;
            this.publishState();
        }
    }

    public final void close() {
        TimedSink active = null;
        synchronized (this) {
            // An open exit confirmation is finished as stale and its sink is kept, so the dialog
            // can be resolved after the lock is released.
            if (this.awaitingConfirm != null) {
                CommandBatch pending = this.awaitingConfirm;
                this.awaitingConfirm = null;
                this.completeEntry(pending, "stale", "sessionClosed");
                active = this.sink;
            }
            // closed is set before pending work is completed, so every snapshot published during
            // close already reports closed.
            this.closed = true;
            this.loading = false;
            this.sink = null;
            this.completePending("stale", "sessionClosed");
            this.rejectAll("stale", "sessionClosed");
            this.publishState();
        }
        if (active != null) {
            // Dismiss the confirmation dialog that is still open for the closed session.
            EncryptedPayload dialogs = ((WebPageSession) active.target).callbackQueue;
            // The dialog is resolved outside the lock; any late answer then finds awaitingConfirm
            // null and DispatchConfirmation does nothing.
            ComponentHolder holder = (ComponentHolder) dialogs.second;
            if (holder != null) {
                dialogs.resolve(holder, false);
            }
        }
    }
}
