/*
 * Turns runtime media "apply" and "stop" commands with JSON payloads into receiver media
 * operations and reports their progress back as render and playback messages. Apply validates the
 * payload, derives a hashed receiver operation id, records the operation in an active map, and
 * then asks the receiver session to start it. Further work runs on the executor through dispatch
 * tasks and deferred flushes. Playback events only bump a generation counter and schedule a flush,
 * and publishAll polls each active operation, publishes changes and retires terminal ones. The two
 * operation maps and the closed flag are guarded by this object's monitor, while per-operation
 * state and status strings are guarded by the operation itself.
 */
package com.pelvilia.receiver.screenruntime.castadapter;

import app.task2.DispatchTask;

import app.cache.net.ReceiverQueue;
import app.cache.net.ReceiverRuntime;
import app.cache.net.RuntimeSessionBridge;
import app.cache.net.EventListener;
import app.cache.net.PlaybackEvent;

import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;
import app.runtime.control.MediaCapability;
import app.runtime.control.ErrorCode;
import app.runtime.control.Participant;
import app.runtime.control.ParticipantListener;

import app.cast.dlna.DeferredAction;
import app.cast.dlna.ProjectionSession;

import app.player.ui.PlaybackControlHolder;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import app.update.MediaItemCard;

import app.cast.OperationResult;
import app.cast.OperationKey;

import app.playback.PlaybackAdapter;

import app.media.MediaController;

import app.capability.MediaSourceBuilder;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.VideoFormat;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidRuntimeMediaAdapter implements MediaCapability, EventListener, AutoCloseable {
    /**
     * Mode value handed to each DispatchTask created for a newly queued apply operation.
     */
    private static final int APPLY = 10;

    public final RuntimeSessionBridge runtime;
    public final ParticipantListener sink;
    public final ThreadPoolExecutor executor;
    /**
     * Operations still being driven, in insertion order; apply refuses new entries once 32 are
     * held.
     */
    public final LinkedHashMap activeOperations =
            new LinkedHashMap();
    /**
     * Finished operations kept so repeated applies and stops can still be answered;
     * retireOperation caps it at 64.
     */
    public final LinkedHashMap retiredOperations =
            new LinkedHashMap();
    /**
     * Set while a flush is queued so a burst of events queues only one DeferredAction; it is
     * cleared here only when the executor rejects it.
     */
    public final AtomicBoolean flushScheduled = new AtomicBoolean();
    /**
     * Counts received playback events; scheduleFlush passes the value read at scheduling time to
     * the deferred flush.
     */
    public final AtomicLong generation = new AtomicLong();
    /**
     * Read and written only under this object's monitor.
     */
    public boolean closed;

    public AndroidRuntimeMediaAdapter(RuntimeSessionBridge runtime,
            MediaController sink,
            ThreadPoolExecutor executor) {
        this.runtime = runtime;
        this.sink = sink;
        this.executor = executor;
        // Registers for session events inside the constructor, so onEvent can run as soon as this
        // line returns.
        runtime.session.addListener(this);
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Builds a single-thread executor with a 32-slot queue and AbortPolicy, so a full queue throws
     * RejectedExecutionException, which handle and scheduleFlush both catch.
     */
    public static AndroidRuntimeMediaAdapter create(MediaController media) {
        RuntimeSessionBridge runtimeBridge = new RuntimeSessionBridge(ReceiverRuntime.INSTANCE, 7);
        return new AndroidRuntimeMediaAdapter(runtimeBridge, media,
                new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue(32),
                        new ThreadPoolExecutor.AbortPolicy()));
    }

    /**
     * Ignores the event contents: every event only advances the generation and asks for a flush,
     * which re-polls all active operations.
     */
    @Override
    public void onEvent(final PlaybackEvent event) {
        this.generation.incrementAndGet();
        this.scheduleFlush();
    }

    /**
     * Checks run in a fixed order: closed adapter, expired deadline, then dispatch on the command
     * name, and any other name is rejected as unsupported.
     */
    @Override
    public ReceiverQueue handle(RuntimeCommand command) {
        RequestContext ctx = (RequestContext)command.data;
        if (this.isClosed()) {
            return new ReceiverQueue(ctx, 6, true, new ErrorCode("runtime.media.v1", "adapterClosed",
                    "Runtime Media adapter is closed", false));
        }
        if (command.isDueAt(System.currentTimeMillis())) {
            return new ReceiverQueue(ctx, 4, true, new ErrorCode("runtime.media.v1", "deadlineExpired",
                    "Runtime Media command deadline expired", false));
        }
        if ("runtime.media.apply.v1".equals(command.value)) {
            String operationId;
            long presentationRevision;
            String mediaKind;
            String uri;
            String payloadFingerprint;
            Object metadata;
            JSONObject json;
            try {
                json = new JSONObject((String)command.text);
            }
            catch (JSONException exception) {
                return AndroidRuntimeMediaAdapter.rejectWith(ctx, "invalidPayload", "Runtime Media payload is not valid JSON");
            }
            // Missing fields fall back to "" or 0 so the validator, not a JSON exception, decides
            // what is acceptable.
            operationId = json.optString("presentationId", "");
            presentationRevision = json.optLong("presentationRevision", 0L);
            payloadFingerprint = json.optString("payloadFingerprint", "");
            mediaKind = json.optString("mediaKind", "");
            uri = json.optString("uri", "");
            metadata = json.opt("metadata");
            // Null or JSON null metadata becomes "", a string passes through unchanged, and any
            // other value, such as a nested object, is validated as its JSON text.
            String metadataJson = metadata == null || metadata == JSONObject.NULL ? "" : (metadata instanceof String ? (String)metadata : String.valueOf(metadata));
            try {
                LegacyMediaUtils.validateRuntimeMediaRequest(ctx, operationId, presentationRevision, mediaKind, uri, metadataJson);
                // A blank fingerprint fails here; throwing lets it share the invalidPayload
                // rejection path with the validator.
                if (payloadFingerprint.trim().length() == 0) {
                    throw new IllegalArgumentException("payloadFingerprint must not be empty");
                }
            }
            catch (IllegalArgumentException exception) {
                return AndroidRuntimeMediaAdapter.rejectWith(ctx, "invalidPayload", exception.getMessage());
            }
            // Receiver operation id: "rtm-" plus the first 32 hex digits of a SHA-256 over session, presentation, revision and command id
            StringBuilder f = new StringBuilder();
            // Newline separators keep the four parts apart, so session "ab" with presentation "c"
            // hashes differently from session "a" with presentation "bc".
            f.append(ctx.businessSessionId).append('\n').append(operationId).append('\n').append(presentationRevision).append('\n').append(ctx.operationId);
            MessageDigest sha;
            try {
                sha = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", (Throwable)exception);
            }
            // UTF-8 is fixed so the same ids hash identically on every device.
            byte[] h = sha.digest(f.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder receiverOperation = new StringBuilder();
            receiverOperation.append("rtm-");
            {
                // A SHA-256 digest is 32 bytes, so this builds 64 hex chars; "& 0xFF" turns a
                // signed byte such as -1 into 255, giving "ff" instead of a negative number.
                StringBuilder digestHex = new StringBuilder(h.length * 2);
                for (byte b : h) {
                    digestHex.append(String.format("%02x", new Object[] {b & 0xFF}));
                }
                receiverOperation.append(digestHex.toString().substring(0, 32));
            }
            OperationKey receiver = new OperationKey(presentationRevision, receiverOperation.toString());
            // Only "image" and "audio" are recognised; any other kind, including an empty one, is
            // built as VIDEO.
            MediaType type = "image".equals(mediaKind) ? MediaType.IMAGE : ("audio".equals(mediaKind) ? MediaType.AUDIO : MediaType.VIDEO);
            MediaSourceBuilder builder = new MediaSourceBuilder();
            builder.uri = uri;
            builder.type = type;
            builder.mimeType = json.optString("mimeType", "");
            builder.title = json.optString("title", "");
            MediaSource2 uriSource = builder.build();
            // Autoplay defaults to true when the payload omits it.
            ProjectionSession r = new ProjectionSession(ctx, operationId, presentationRevision, receiver,
                    payloadFingerprint, mediaKind, uriSource, json.optBoolean("autoplay", true));
            final boolean queued;
            // Lookup and insert happen under one lock, so two identical applies racing each other
            // queue the operation only once.
            synchronized (this) {
                // A retired operation with the same key answers a repeat as status 2 when the
                // payloads match, or rejects it as a conflict when they differ.
                ProjectionSession retired = (ProjectionSession)this.retiredOperations.get(r.sessionKey);
                if (retired != null) {
                    return retired.sameAs(r) ? new ReceiverQueue(ctx, 2, true, ErrorCode.EMPTY) : AndroidRuntimeMediaAdapter.rejectWith(ctx, "payloadConflict", "Runtime Media operation payload conflicts");
                }
                ProjectionSession existing = (ProjectionSession)this.activeOperations.get(r.sessionKey);
                if (existing != null && !existing.sameAs(r)) {
                    return AndroidRuntimeMediaAdapter.rejectWith(ctx, "payloadConflict", "Runtime Media operation payload conflicts");
                }
                // The 32-operation limit applies only to new keys; a repeat of an existing active
                // operation is not counted against it.
                if (existing == null && this.activeOperations.size() >= 32) {
                    return AndroidRuntimeMediaAdapter.rejectWith(ctx, "tooManyOperations", "Runtime Media operation limit reached");
                }
                if (existing == null) {
                    this.activeOperations.put(r.sessionKey, r);
                    queued = true;
                } else {
                    queued = false;
                }
            }
            // An identical apply for an operation already active is acknowledged without starting
            // it a second time.
            if (!queued) {
                return new ReceiverQueue(ctx, 2, false, ErrorCode.EMPTY);
            }
            MediaItemCard info = new MediaItemCard("SCREEN_RUNTIME", "runtime.media.apply.v1", r.receiverInfo, r.ownerId, r.mediaKind, r.uriSource, r.flag);
            PlaybackControlHolder dispatch;
            try {
                // Called outside the lock; if it throws, the entry is removed so a later retry of
                // the same command can be queued again.
                dispatch = this.runtime.session.getCurrentMediaUrl(info);
            }
            catch (RuntimeException exception) {
                this.removeActive(r);
                return new ReceiverQueue(ctx, 6, true, new ErrorCode("runtime.media.v1", "receiverFailure",
                        "Receiver media operation could not start", false));
            }
            // Dispatch size 3 is answered as a payload conflict and size 4 as unavailable, and
            // both drop the active entry first.
            if (dispatch.size == 3) {
                this.removeActive(r);
                return AndroidRuntimeMediaAdapter.rejectWith(ctx, "payloadConflict", "Receiver media operation conflicts");
            }
            if (dispatch.size == 4) {
                this.removeActive(r);
                return ReceiverQueue.unavailable(ctx);
            }
            final OperationResult current = (OperationResult)dispatch.buffer;
            // This timestamp is later passed to pollSessionState and startSession to identify the
            // receiver's view of the operation.
            r.lastUpdate = current.timestamp;
            this.publishRender(r, current);
            // Follow-up work is queued only when the dispatch holds a single entry.
            if (dispatch.hasSingleEntry()) {
                try {
                    this.executor.execute(new DispatchTask(this, r, APPLY));
                }
                catch (RejectedExecutionException exception) {
                    // If the queue is full the receiver is told the operation stopped with
                    // "executionQueueFull", and publishAll pushes the resulting state at once.
                    this.runtime.session.startSession(r.receiverInfo, r.lastUpdate, "SCREEN_RUNTIME", "runtime.media.apply.v1", "executionQueueFull", "executionQueueFull");
                    this.publishAll();
                }
            }
            return new ReceiverQueue(ctx, 2, false, ErrorCode.EMPTY);
        }
        if ("runtime.media.stop.v1".equals(command.value)) {
            JSONObject json;
            try {
                json = new JSONObject((String)command.text);
            }
            catch (JSONException exception) {
                return AndroidRuntimeMediaAdapter.rejectWith(ctx, "invalidPayload", "Runtime Media stop payload is not valid JSON");
            }
            // Without an explicit target, the stop addresses the operation with the stop command's
            // own id.
            String target = json.optString("targetOperationId", ctx.operationId);
            ProjectionSession op = this.findOperation(ctx.businessSessionId, target);
            if (op == null) {
                return AndroidRuntimeMediaAdapter.rejectWith(ctx, "operationNotFound", "Runtime Media operation was not found");
            }
            // A stop carrying a different receiver generation from the one that created the
            // operation is refused.
            if (ctx.receiverGeneration != op.session.receiverGeneration) {
                return AndroidRuntimeMediaAdapter.rejectWith(ctx, "staleReceiverGeneration", "Runtime Media stop receiver generation is stale");
            }
            // The receiver is told first, then the operation is dropped from both the active and
            // the retired maps.
            this.runtime.session.startSession(op.receiverInfo, op.lastUpdate, "SCREEN_RUNTIME", "runtime.media.stop.v1", "userStopped", "runtimeStopped");
            this.removeOperation(op);
            return new ReceiverQueue(ctx, 2, true, ErrorCode.EMPTY);
        }
        return AndroidRuntimeMediaAdapter.rejectWith(ctx, "unsupportedCommand", "Unsupported Runtime Media command");
    }

    /**
     * Idempotent: only the first call takes the snapshot, so operations are not stopped twice.
     */
    @Override
    public void close() {
        ArrayList<ProjectionSession> ops;
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            // Both maps are copied and cleared under the lock, and the receiver calls below run
            // after the lock is released.
            ops = new ArrayList<ProjectionSession>(this.activeOperations.values());
            ops.addAll(this.retiredOperations.values());
            this.activeOperations.clear();
            this.retiredOperations.clear();
        }
        this.runtime.session.removeListener(this);
        for (ProjectionSession op : ops) {
            this.runtime.session.startSession(op.receiverInfo, op.lastUpdate, "SCREEN_RUNTIME", "adapter.close", "adapterClosed", "adapterClosed");
        }
        // shutdownNow also drops queued dispatch and flush tasks and interrupts a running one.
        this.executor.shutdownNow();
    }

    /**
     * Same checks as the stop command, but the target id and the reason text come from the task,
     * and success is reported with status 5.
     */
    public ReceiverQueue cancel(PlaybackAdapter task) {
        RequestContext ctx = (RequestContext)task.primary;
        ProjectionSession op = this.findOperation(ctx.businessSessionId, (String)task.secondary);
        if (op == null) {
            return AndroidRuntimeMediaAdapter.rejectWith(ctx, "operationNotFound", "Runtime Media operation was not found");
        }
        if (ctx.receiverGeneration != op.session.receiverGeneration) {
            return AndroidRuntimeMediaAdapter.rejectWith(ctx, "staleReceiverGeneration", "Runtime Media cancellation receiver generation is stale");
        }
        // The task's third value is used both as the reason and as the detail passed to the
        // session.
        this.runtime.session.startSession(op.receiverInfo, op.lastUpdate, "SCREEN_RUNTIME", "runtime.media.stop.v1", (String)task.tertiary, (String)task.tertiary);
        this.removeOperation(op);
        return new ReceiverQueue(ctx, 5, true, ErrorCode.EMPTY);
    }

    /**
     * Acts only if the map still holds this exact instance, so an operation already removed or
     * replaced is never moved into the retired map.
     */
    public synchronized void retireOperation(ProjectionSession operation) {
        if (this.activeOperations.get(operation.sessionKey) != operation) {
            return;
        }
        this.activeOperations.remove(operation.sessionKey);
        this.retiredOperations.put(operation.sessionKey, operation);
        // Keep at most 64 retired operations, dropping the oldest first
        while (this.retiredOperations.size() > 64) {
            // LinkedHashMap iterates in insertion order, so the first key is the oldest retired
            // entry.
            Object oldestKey = this.retiredOperations.keySet().iterator().next();
            this.retiredOperations.remove(oldestKey);
        }
    }

    /**
     * Active entries take priority; the retired map is consulted only when no active operation
     * matches.
     */
    public synchronized ProjectionSession findOperation(String sessionId, String operationId) {
        String key = AndroidRuntimeMediaAdapter.operationKey(sessionId, operationId);
        ProjectionSession active = (ProjectionSession)this.activeOperations.get(key);
        return active != null ? active : (ProjectionSession)this.retiredOperations.get(key);
    }

    public synchronized boolean isClosed() {
        return this.closed;
    }

    /**
     * Messages for closed adapters or for operations no longer active are dropped, so nothing is
     * sent after retirement or removal.
     */
    public synchronized void send(ProjectionSession operation, Participant callback) {
        if (this.closed || this.activeOperations.get(operation.sessionKey) != operation) {
            return;
        }
        this.sink.dispatchWithParticipant(callback);
    }

    /**
     * Sends playback position only for non-terminal results, and only while the receiver is
     * currently playing this operation's URI.
     */
    public void publishPlayback(ProjectionSession operation, OperationResult result) {
        if (result == null || !result.retryable || ReceiverConstants.isTerminalCode(result.code)) {
            return;
        }
        PlaybackSnapshot status = this.runtime.getMediaStatus();
        MediaSource2 current = status.media;
        if (current == null || !operation.uriSource.uri.equals(current.uri)) {
            return;
        }
        VideoFormat capabilities = this.runtime.getCapabilities();
        PlaybackSession playback;
        // The playback session field is read under the session's own lock.
        synchronized (this.runtime.session) {
            playback = this.runtime.session.playbackSession;
        }
        JSONObject event = operation.toJson(result);
        AndroidRuntimeMediaAdapter.putJsonField(event, "playbackMediaGeneration", this.runtime.getSenderGeneration());
        AndroidRuntimeMediaAdapter.putJsonField(event, "positionMs", status.positionMs);
        // Duration is reported as 0 when there is no playback session.
        AndroidRuntimeMediaAdapter.putJsonField(event, "durationMs", playback == null ? 0L : playback.getDuration());
        AndroidRuntimeMediaAdapter.putJsonField(event, "playing", status.playing);
        AndroidRuntimeMediaAdapter.putJsonField(event, "width", capabilities.width);
        AndroidRuntimeMediaAdapter.putJsonField(event, "height", capabilities.height);
        // The whole serialized payload is compared, so an unchanged position, state and size sends
        // nothing, while any change in positionMs sends a new message.
        String payload = event.toString();
        synchronized (operation) {
            if (payload.equals(operation.status)) {
                return;
            }
            operation.status = payload;
        }
        this.send(operation, new Participant(operation.session, "runtime.media.playback.v1", false, payload));
    }

    /**
     * Sends a render update only when the status name differs from the last one sent, marking the
     * message final for terminal codes.
     */
    public void publishRender(ProjectionSession operation, OperationResult result) {
        if (result == null || !result.retryable) {
            return;
        }
        String observed = ReceiverConstants.statusName(result.code);
        synchronized (operation) {
            if (observed.equals(operation.state)) {
                return;
            }
            operation.state = observed;
        }
        JSONObject update = operation.toJson(result);
        AndroidRuntimeMediaAdapter.putJsonField(update, "status", observed);
        AndroidRuntimeMediaAdapter.putJsonField(update, "reasonCode", result.reasonCode);
        this.send(operation, new Participant(operation.session, "runtime.media.render.v1", ReceiverConstants.isTerminalCode(result.code), update.toString()));
    }

    /**
     * Works on a copy of the active operations so publishing and retiring can run without holding
     * this lock while iterating.
     */
    public void publishAll() {
        ArrayList<ProjectionSession> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<ProjectionSession>(this.activeOperations.values());
        }
        for (ProjectionSession op : snapshot) {
            OperationResult observed = this.runtime.session.pollSessionState(op.receiverInfo, op.lastUpdate);
            this.publishRender(op, observed);
            this.publishPlayback(op, observed);
            // Retirement comes after both publish calls, so the terminal render message still
            // passes send's active-operation check.
            if (!observed.retryable || !ReceiverConstants.isTerminalCode(observed.code)) continue;
            this.retireOperation(op);
        }
    }

    public synchronized void removeOperation(ProjectionSession operation) {
        // Runs inside the caller's lock; removeActive's monitor is re-entrant for the same thread.
        this.removeActive(operation);
        if (this.retiredOperations.get(operation.sessionKey) == operation) {
            this.retiredOperations.remove(operation.sessionKey);
        }
    }

    public synchronized void removeActive(ProjectionSession operation) {
        // Identity comparison keeps a newer operation stored under the same key from being removed
        // by a stale reference.
        if (this.activeOperations.get(operation.sessionKey) == operation) {
            this.activeOperations.remove(operation.sessionKey);
        }
    }

    public void scheduleFlush() {
        // Returns early when another flush is already pending, so only the caller that flips the
        // flag queues a task.
        if (this.isClosed() || !this.flushScheduled.compareAndSet(false, true)) {
            return;
        }
        long eventGeneration = this.generation.get();
        try {
            this.executor.execute(new DeferredAction(this, eventGeneration, 0));
        }
        catch (RejectedExecutionException exception) {
            // Clearing the flag on rejection lets the next event try to schedule again.
            this.flushScheduled.set(false);
        }
    }

    public static String operationKey(String sessionId, String operationId) {
        String sessionPart = sessionId == null ? "" : sessionId;
        String operationPart = operationId == null ? "" : operationId;
        // The length prefix keeps keys distinct: session "a:b" with operation "c" gives "3:a:b:c",
        // but session "a" with operation "b:c" gives "1:a:b:c"; a null part counts as "".
        return sessionPart.length() + ":" + sessionPart + ":" + operationPart;
    }

    public static ReceiverQueue rejectWith(RequestContext ctx, String code, String message) {
        // Every rejection uses status 3 in the runtime.media.v1 error domain.
        return new ReceiverQueue(ctx, 3, true, new ErrorCode("runtime.media.v1", code, message, false));
    }

    /**
     * Turns the checked JSONException into an unchecked error so the publish methods need no try
     * blocks.
     */
    public static void putJsonField(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        }
        catch (JSONException exception) {
            throw new IllegalStateException("Runtime Media fact serialization failed", (Throwable)exception);
        }
    }
}
