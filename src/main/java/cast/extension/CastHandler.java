/*
 * Serves several roles, chosen by the kind code and by the runtime type of payload. It can be a
 * listener list that fans out events, a registry of named service modules, a Wi-Fi multicast lock
 * holder, a Choreographer frame scheduler, a per-file reference counter for a disk cache, or the
 * codec and session handler for a JSON websocket protocol. In the protocol role, decode turns raw
 * text into an InboundMessage or null. acceptInit, onMessage, nextHeartbeat and onClose each first
 * confirm, under the engine's lock, that the engine is still bound to the holder's session and to
 * this socket before they touch shared state.
 */
package cast.extension;

import android.view.Choreographer;

import app.cache.net.MediaSpan;
import app.capability.CanvasState;
import app.capability.PlayerListener;
import app.capability.ServiceModule;
import app.capability.SessionFlags;
import app.capability.ViewportConfig;
import app.capability.ZoomState;
import app.image.DecodeTask2;
import app.image.DiskPrefetchTask;
import app.image.ImageRenderer;
import app.image.ImageQueueManager;
import app.image.RenderTask;
import app.legal.ManifestIndex;
import app.overlay.RenderView;
import app.overlay.TextureRenderView;
import app.playback.ImageDiskCache;
import app.task.ReliableQueue;
import app.task.SampleDataQueue;
import app.update.BitMatrix;
import fenribex.CommitResult;
import fenribex.FenriBexEngine;
import fenribex.IdleTimeoutTask;
import fenribex.InboundMessage;
import fenribex.OutboundChannel;
import outbound.MessageCodec;
import outbound.SessionHandler;
import outbound.WebSocketSession;
import player.legacy.LegacyPlayerUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CastHandler implements MessageCodec, SessionHandler {
    /**
     * Role selector: the constructor seeds payload for kinds 16, 12 and 15, and scheduleFrame,
     * cancelFrame and checkCondition switch on it.
     */
    public final int kind;
    /**
     * Role-specific state; each method casts it to the type its role needs, so a payload of
     * another type makes that cast throw ClassCastException.
     */
    public Object payload;

    public CastHandler(int kind) {
        this.kind = kind;
        // Only these three kinds get a fresh container here; for any other kind payload stays null
        // unless a method such as acquireMulticastLock assigns it later.
        switch (kind) {
            case 16:
                this.payload = new ArrayList<PlayerListener>();
                break;
            case 12:
                this.payload = new AtomicBoolean();
                break;
            case 15:
                this.payload = new ConcurrentHashMap();
                break;
        }
    }

    /**
     * Used for roles whose state object already exists, such as a render view, a task, a disk
     * cache or the holder of the protocol engine.
     */
    public CastHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Copies the list while holding this object's monitor, so the dispatch loops below iterate a
     * private copy that later changes to the list cannot disturb.
     */
    public synchronized ArrayList<PlayerListener> snapshotListeners() {
        return new ArrayList<PlayerListener>((ArrayList<PlayerListener>) this.payload);
    }

    public void dispatchEvent(ManifestIndex flags, ViewportConfig state, CanvasState player) {
        // A null state is replaced by ViewportConfig.DEFAULT, so listeners never receive null for
        // it.
        final ViewportConfig safeState = state != null ? state : ViewportConfig.DEFAULT;
        for (PlayerListener listener : snapshotListeners()) {
            // Listeners are called only while the entries of flags report ready.
            if (((SessionFlags) flags.entries).isReady()) {
                listener.onManifestAttempt(flags, safeState, player);
            }
        }
    }

    public void dispatchFrame(MediaSpan frame) {
        for (PlayerListener listener : snapshotListeners()) {
            listener.onSpan(frame);
        }
    }

    public synchronized void registerModule(ServiceModule module) {
        // An ID must start with a letter and hold 1 to 32 letters or digits in total; for example
        // "zoom2" passes, while "2zoom" and "zoom-ctl" throw.
        if (!module.moduleId().matches("[a-zA-Z][a-zA-Z0-9]{0,31}")) {
            throw new IllegalArgumentException("Invalid interaction module");
        }
        @SuppressWarnings("unchecked")
        ConcurrentHashMap<String, ServiceModule> map = (ConcurrentHashMap<String, ServiceModule>) this.payload;
        ServiceModule previous = map.get(module.moduleId());
        // Registering the same instance again is a no-op, so repeated registration does not count
        // against the limit.
        if (previous == module) {
            return;
        }
        // A different module under a taken ID, or a seventeenth module once 16 are registered, is
        // refused instead of replacing anything.
        if (previous != null || map.size() >= 16) {
            throw new IllegalStateException("Interaction module slot occupied");
        }
        map.put(module.moduleId(), module);
    }

    public void acquireMulticastLock(android.content.Context context) {
        android.net.wifi.WifiManager.MulticastLock currentLock = (android.net.wifi.WifiManager.MulticastLock) this.payload;
        // An existing lock that is still held is kept; a lock that exists but is no longer held is
        // replaced by a new one below.
        if (currentLock != null && currentLock.isHeld()) {
            return;
        }
        android.net.wifi.WifiManager manager = (android.net.wifi.WifiManager) context.getApplicationContext()
                .getSystemService(android.content.Context.WIFI_SERVICE);
        // Without a WifiManager the method does nothing and leaves payload unchanged.
        if (manager == null) {
            return;
        }
        // With reference counting off, a single release() frees the lock no matter how many times
        // acquire() ran.
        this.payload = manager.createMulticastLock("cast-receiver-dlna");
        ((android.net.wifi.WifiManager.MulticastLock) this.payload).setReferenceCounted(false);
        ((android.net.wifi.WifiManager.MulticastLock) this.payload).acquire();
    }

    public void releaseMulticastLock() {
        android.net.wifi.WifiManager.MulticastLock localLock = (android.net.wifi.WifiManager.MulticastLock) this.payload;
        if (localLock != null && localLock.isHeld()) {
            ((android.net.wifi.WifiManager.MulticastLock) this.payload).release();
        }
        // Cleared even when nothing was held, so the next acquireMulticastLock builds a fresh
        // lock.
        this.payload = null;
    }

    public boolean isAllowed() {
        // Allowed until the atomic flag becomes true.
        return !((AtomicBoolean) this.payload).get();
    }

    public void scheduleFrame() {
        switch (kind) {
            case 13: {
                TextureRenderView subject = (TextureRenderView) payload;
                // The paused flag marks that a callback is already posted, so repeated calls
                // before the frame runs post it only once; canDraw must also hold.
                if (subject.canDraw() && !subject.paused) {
                    subject.paused = true;
                    Choreographer.getInstance().postFrameCallback(subject.frameCallback);
                }
                break;
            }
            default: {
                RenderView subject = (RenderView) payload;
                // The dirty flag plays the same once-only role here, and the release gate must
                // also allow drawing.
                if (subject.releaseGate.isAllowed() && !subject.dirty) {
                    subject.dirty = true;
                    Choreographer.getInstance().postFrameCallback(subject.frameCallback);
                }
                break;
            }
        }
    }

    public void releaseFile(File cacheFile) {
        ImageDiskCache subject = (ImageDiskCache) payload;
        // Locks the cache object itself, so the count change and the trim form one step for any
        // code synchronized on the same cache.
        synchronized (subject) {
            String key = cacheFile.getAbsolutePath();
            Integer count = (Integer) ((HashMap) subject.limit).get(key);
            // Counts are kept per absolute path: a count of 3 becomes 2, while a count of 1 or a
            // missing entry removes the key.
            if (count != null && count > 1) {
                ((HashMap) subject.limit).put(key, count - 1);
            } else {
                ((HashMap) subject.limit).remove(key);
            }
            // Trimming runs on every release, inside the same lock.
            subject.trimCache(null);
        }
    }

    public void cancelFrame() {
        switch (kind) {
            case 13: {
                // Removing the callback and clearing paused lets the next scheduleFrame post
                // again; frameCount restarts at zero.
                Choreographer.getInstance().removeFrameCallback(((TextureRenderView) payload).frameCallback);
                ((TextureRenderView) payload).paused = false;
                ((TextureRenderView) payload).frameCount = 0;
                break;
            }
            default: {
                // Same reset for the RenderView role: dirty is cleared so scheduling can resume,
                // and unusedCounter restarts at zero.
                Choreographer.getInstance().removeFrameCallback(((RenderView) payload).frameCallback);
                ((RenderView) payload).dirty = false;
                ((RenderView) payload).unusedCounter = 0;
                break;
            }
        }
    }

    @Override
    public String encode(String json) {
        return json;
    }

    @Override
    public boolean canMerge(String queuedJson, String nextJson) {
        // Two queued messages merge only when both are viewport_target or both are
        // viewport_applied, judged by an exact JSON prefix, so a type key that is not first or has
        // extra whitespace prevents merging.
        return nextJson != null && ((queuedJson.startsWith("{\"type\":\"viewport_target\",")
                && nextJson.startsWith("{\"type\":\"viewport_target\","))
                || (queuedJson.startsWith("{\"type\":\"viewport_applied\",")
                && nextJson.startsWith("{\"type\":\"viewport_applied\",")));
    }

    @Override
    public int maxBytes(String sample) {
        // commit_result messages may reach 32768 bytes; every other message is capped at 4096.
        return sample.startsWith("{\"type\":\"commit_result\",") ? 32768 : 4096;
    }

    @Override
    public Object decode(String sample) {
        // Empty input, or input longer than 4096 characters, is dropped before any field is
        // parsed.
        if (sample.length() == 0 || sample.length() > 4096) {
            return null;
        }
        String messageType = LegacyPlayerUtils.extractJsonStringValue(sample, "type");
        // Maps the type string to a code from 1 to 10; an unknown or missing type leaves 0, and
        // the message is discarded.
        int type = 0;
        if ("session_init".equals(messageType)) {
            type = 1;
        } else if ("gesture_begin".equals(messageType)) {
            type = 2;
        } else if ("viewport_target".equals(messageType)) {
            type = 3;
        } else if ("gesture_end".equals(messageType)) {
            type = 4;
        } else if ("page_navigate".equals(messageType)) {
            type = 5;
        } else if ("gesture_cancelled".equals(messageType)) {
            type = 6;
        } else if ("viewport_applied".equals(messageType)) {
            type = 7;
        } else if ("heartbeat".equals(messageType)) {
            type = 8;
        } else if ("heartbeat_ack".equals(messageType)) {
            type = 9;
        } else if ("session_close".equals(messageType)) {
            type = 10;
        }
        if (type == 0) {
            return null;
        }
        // Envelope fields shared by all types are read before any type-specific checks.
        int protocolVersion = (int) LegacyPlayerUtils.parseLongValue(-1L, sample, "protocolVersion");
        String sessionId = LegacyPlayerUtils.extractJsonStringValue(sample, "sessionId");
        long generationId = LegacyPlayerUtils.parseLongValue(-1L, sample, "generationId");
        String groupId = LegacyPlayerUtils.extractJsonStringValue(sample, "groupId");
        String canvasId = LegacyPlayerUtils.extractJsonStringValue(sample, "canvasId");
        String gestureId = LegacyPlayerUtils.extractJsonStringValue(sample, "gestureId");
        String gestureOwner = LegacyPlayerUtils.extractJsonStringValue(sample, "gestureOwner");
        long seq = LegacyPlayerUtils.parseLongValue(-1L, sample, "seq");
        long local = LegacyPlayerUtils.parseLongValue(-1L, sample, "monotonicTimeUs");
        long canvasRevision = LegacyPlayerUtils.parseLongValue(-1L, sample, "baseCanvasRevision");
        String windowId = LegacyPlayerUtils.extractJsonStringValue(sample, "windowId");
        String imageId = LegacyPlayerUtils.extractJsonStringValue(sample, "imageId");
        // Envelope rules: protocol version exactly 1, safe tokens for the four IDs, an owner of
        // sender or receiver, and positive generation, seq and monotonic time; any failure returns
        // null rather than throwing.
        if (protocolVersion != 1
                || !InboundMessage.isSafeToken(sessionId)
                || !InboundMessage.isSafeToken(groupId)
                || !InboundMessage.isSafeToken(canvasId)
                || !InboundMessage.isSafeToken(gestureId)
                || (!"sender".equals(gestureOwner) && !"receiver".equals(gestureOwner))
                || generationId <= 0L
                || seq <= 0L
                || local <= 0L) {
            return null;
        }
        int initialMax = 0;
        // session_init must declare a rate from 1 to 60 inclusive; for example 0 or 120 rejects
        // the message.
        if (type == 1) {
            initialMax = (int) LegacyPlayerUtils.parseLongValue(-1L, sample, "maxEventRateHz");
            if (initialMax <= 0 || initialMax > 60) {
                return null;
            }
        }
        ZoomState target = null;
        String operationId = "";
        String direction = "";
        String targetImageId = "";
        // 5 is the starting fit code; every check below that needs a fit mode refuses it.
        int targetFitMode = 5;
        String anchorPolicy = "";
        // gesture_begin, viewport_target and gesture_end must carry a usable targetViewport
        // object.
        if (type == 2
                || type == 3
                || type == 4) {
            // Cut out the balanced JSON object that follows the key, ignoring braces inside strings.
            int objectStart = LegacyPlayerUtils.indexOfJsonValue(sample, "targetViewport");
            String state = "";
            // Scanning starts only if the value begins with '{'; otherwise state stays empty and
            // the message is rejected further down.
            if (objectStart >= 0 && objectStart < sample.length() && sample.charAt(objectStart) == '{') {
                boolean inString = false;
                boolean escaped = false;
                int depth = 0;
                // For a value such as {"n":"}","z":{"k":1}} the brace inside the string is
                // skipped, depth goes 1, 2, 1, 0, and the cut ends at the last brace; unbalanced
                // input never reaches 0, so state stays empty.
                for (int i = objectStart; i < sample.length(); i++) {
                    char ch = sample.charAt(i);
                    if (inString) {
                        // After a backslash the next character is skipped, so an escaped quote
                        // does not end the string.
                        if (escaped) {
                            escaped = false;
                        } else if (ch == '\\') {
                            escaped = true;
                        } else if (ch == '"') {
                            inString = false;
                        }
                    } else if (ch == '"') {
                        inString = true;
                    } else if (ch == '{') {
                        depth++;
                    } else if (ch == '}' && --depth == 0) {
                        state = sample.substring(objectStart, i + 1);
                        break;
                    }
                }
            }
            if (state.length() != 0) {
                int fitCode = CastHelpers.parseScaleMode(
                        LegacyPlayerUtils.extractJsonStringValue(state, "baseFitMode"));
                // A fit code of 5 is treated as no mode: target stays null and the message is
                // rejected.
                if (fitCode != 5) {
                    float zoom = Float.NaN;
                    // A missing or malformed number makes parseFloat throw NullPointerException or
                    // NumberFormatException; both are caught and leave NaN, which the range check
                    // rejects.
                    try {
                        zoom = Float.parseFloat(LegacyPlayerUtils.extractJsonValue(state, "zoomFactor"));
                    } catch (RuntimeException e) {
                    }
                    float cx = Float.NaN;
                    try {
                        cx = Float.parseFloat(LegacyPlayerUtils.extractJsonValue(state, "centerX"));
                    } catch (RuntimeException e) {
                    }
                    float cy = Float.NaN;
                    try {
                        cy = Float.parseFloat(LegacyPlayerUtils.extractJsonValue(state, "centerY"));
                    } catch (RuntimeException e) {
                    }
                    // Zoom must be finite and above zero, and the centre must be a finite point in
                    // the unit square; for example a centerX of 1.2 yields no target.
                    if (!Float.isNaN(zoom) && !Float.isInfinite(zoom) && zoom > 0f
                            && !Float.isNaN(cx) && !Float.isInfinite(cx)
                            && !Float.isNaN(cy) && !Float.isInfinite(cy)
                            && cx >= 0f && cx <= 1f && cy >= 0f && cy <= 1f) {
                        target = new ZoomState(fitCode, zoom, cx, cy, 0.25F, 4.0F);
                    }
                }
            }
            // Viewport messages also need safe window and image IDs and a canvas revision of at
            // least 0.
            if (target == null || !InboundMessage.isSafeToken(windowId)
                    || !InboundMessage.isSafeToken(imageId) || canvasRevision < 0L) {
                return null;
            }
            // Only gesture_end carries an operation ID here; onMessage later uses it to look up an
            // earlier commit result.
            if (type == 4) {
                operationId = LegacyPlayerUtils.extractJsonStringValue(sample, "operationId");
                if (!InboundMessage.isValidOperationId(operationId)) {
                    return null;
                }
            }
        } else if (type == 5) {
            operationId = LegacyPlayerUtils.extractJsonStringValue(sample, "operationId");
            direction = LegacyPlayerUtils.extractJsonStringValue(sample, "direction");
            targetImageId = LegacyPlayerUtils.extractJsonStringValue(sample, "targetImageId");
            targetFitMode = CastHelpers.parseScaleMode(
                    LegacyPlayerUtils.extractJsonStringValue(sample, "targetFitMode"));
            anchorPolicy = LegacyPlayerUtils.extractJsonStringValue(sample, "anchorPolicy");
            // page_navigate needs direction NEXT or PREVIOUS, a safe target image, a fit code
            // other than 5 and one of two anchor policies; anything else returns null.
            if (!InboundMessage.isSafeToken(windowId) || !InboundMessage.isSafeToken(imageId)
                    || canvasRevision < 0L
                    || !InboundMessage.isValidOperationId(operationId)
                    || (!"NEXT".equals(direction) && !"PREVIOUS".equals(direction))
                    || !InboundMessage.isSafeToken(targetImageId)
                    || targetFitMode == 5
                    || (!"targetStart".equals(anchorPolicy)
                    && !"readingContinuity".equals(anchorPolicy))) {
                return null;
            }
        } else if (type == 7) {
            // viewport_applied needs a positive lastAppliedSeq and measuredTimeUs; these values
            // are only checked and are not stored in the message.
            long lastAckSeq = LegacyPlayerUtils.parseLongValue(0L, sample, "lastAppliedSeq");
            long measuredUs = LegacyPlayerUtils.parseLongValue(0L, sample, "measuredTimeUs");
            if (lastAckSeq <= 0L || measuredUs <= 0L) {
                return null;
            }
        }
        // Types outside the branches above pass with empty operation fields, fit code 5 and no
        // target.
        return new InboundMessage(type, sessionId, generationId, groupId, canvasId, gestureId, gestureOwner,
                seq, canvasRevision, windowId, imageId, operationId, direction, targetImageId,
                targetFitMode, anchorPolicy, target);
    }

    @Override
    public boolean isHeartbeat(Object message) {
        // Only heartbeat_ack (code 9) matches; a plain heartbeat (code 8) does not.
        return ((InboundMessage) message).type == 9;
    }

    @Override
    public boolean isKeepAlive(Object message) {
        InboundMessage inbound = (InboundMessage) message;
        // A keep-alive is an ack sent by the sender for the session that the holder currently
        // references.
        return inbound.type == 9
                && "sender".equals(inbound.gestureOwner)
                && inbound.isForSession((SampleDataQueue) ((BitMatrix) payload).sessionQueue);
    }

    @Override
    public boolean isInit(Object message) {
        return ((InboundMessage) message).type == 1;
    }

    @Override
    public void onMessage(WebSocketSession session, Object message) {
        InboundMessage inbound = (InboundMessage) message;
        BitMatrix holder = (BitMatrix) payload;
        OutboundChannel socket = (OutboundChannel) session;
        FenriBexEngine dispatcher = (FenriBexEngine) holder.engine;
        SampleDataQueue current = (SampleDataQueue) holder.sessionQueue;
        boolean closing = false;
        boolean clearedGesture = false;
        // All checks and queue changes happen under the engine lock; stop runs only after the lock
        // is released.
        synchronized (dispatcher.lock) {
            // Messages for a replaced session, from a stale socket or owned by the receiver are
            // counted as dropped and ignored.
            if (dispatcher.session != current || dispatcher.outbound != socket
                    || !"sender".equals(inbound.gestureOwner)
                    || !inbound.isForSession(current)) {
                dispatcher.droppedCount++;
                return;
            }
            // A gesture_end or page_navigate whose operation ID already has a stored result gets
            // that result resent with a new local seq, and nothing else happens. This comes before
            // the seq check, so a retransmit with an old seq still gets its answer and is not
            // applied twice.
            if ((inbound.type == 4
                    || inbound.type == 5)
                    && FenriBexEngine.isValidId(inbound.operationId)) {
                CommitResult committed = (CommitResult) dispatcher.commitResults.get(inbound.operationId);
                if (committed != null) {
                    if (inbound.type == 5) {
                        dispatcher.sendOutbound(FenriBexEngine.commitResultForInput(
                                current, inbound, committed, dispatcher.nextLocalSeq()));
                    } else {
                        dispatcher.sendOutbound(FenriBexEngine.commitResultForInput(
                                current, inbound, committed, dispatcher.nextLocalSeq()));
                    }
                    return;
                }
            }
            // Seq must strictly rise: once seq 7 is accepted, another 7 or a 5 is dropped.
            if (inbound.seq <= dispatcher.receivedSeq) {
                dispatcher.droppedCount++;
                return;
            }
            dispatcher.receivedSeq = inbound.seq;
            // session_close resets any active gesture, empties both the queue and the pending
            // slot, and marks the engine STOPPED with reason remoteClosed.
            if (inbound.type == 10) {
                clearedGesture = dispatcher.gestureId.length() > 0;
                if (clearedGesture) {
                    dispatcher.resetGesture();
                }
                ReliableQueue queue = dispatcher.sendQueue;
                ((ArrayDeque) queue.queue).clear();
                queue.pending = null;
                dispatcher.state = "STOPPED";
                dispatcher.statusReason = "remoteClosed";
                closing = true;
            } else {
                ReliableQueue queue = dispatcher.sendQueue;
                boolean latestViewportTarget = inbound.type == 3;
                // viewport_target overwrites the single pending slot, so only the newest target
                // waits and older ones are discarded.
                if (latestViewportTarget) {
                    queue.pending = inbound;
                } else {
                    // There must be room for this message plus the pending target it will flush;
                    // for example capacity 8, with 7 queued and a target pending, gives 7 + 2 > 8,
                    // so the message is dropped and reported.
                    int addedSlots = (queue.pending == null ? 0 : 1) + 1;
                    ArrayDeque deque = (ArrayDeque) queue.queue;
                    if (deque.size() + addedSlots > queue.capacity) {
                        dispatcher.droppedCount++;
                        if (inbound.type != 3) {
                            String typeName;
                            switch (inbound.type) {
                                case 1:
                                    typeName = "SESSION_INIT";
                                    break;
                                case 2:
                                    typeName = "GESTURE_BEGIN";
                                    break;
                                case 3:
                                    typeName = "VIEWPORT_TARGET";
                                    break;
                                case 4:
                                    typeName = "GESTURE_END";
                                    break;
                                case 5:
                                    typeName = "PAGE_NAVIGATE";
                                    break;
                                case 6:
                                    typeName = "GESTURE_CANCELLED";
                                    break;
                                case 7:
                                    typeName = "VIEWPORT_APPLIED";
                                    break;
                                case 8:
                                    typeName = "HEARTBEAT";
                                    break;
                                case 9:
                                    typeName = "HEARTBEAT_ACK";
                                    break;
                                case 10:
                                    typeName = "SESSION_CLOSE";
                                    break;
                                default:
                                    typeName = "null";
                                    break;
                            }
                            dispatcher.reportFailure("INBOUND_RELIABLE_QUEUE_FULL",
                                    "type=" + typeName
                                            + " inboundDepth=" + ((ArrayDeque) dispatcher.sendQueue.queue).size(),
                                    true);
                        }
                        return;
                    }
                    // The pending target is queued before the new message, keeping the sender's
                    // order.
                    InboundMessage pending = (InboundMessage) queue.pending;
                    if (pending != null) {
                        deque.addLast(pending);
                        queue.pending = null;
                    }
                    deque.addLast(inbound);
                }
                // Each accepted viewport_target counts toward coalescedCount.
                if (inbound.type == 3) {
                    dispatcher.coalescedCount++;
                }
                // pendingFlag keeps this to one posted IdleTimeoutTask while the flag stays set.
                if (!dispatcher.pendingFlag) {
                    dispatcher.pendingFlag = true;
                    dispatcher.handler.post(new IdleTimeoutTask(dispatcher, 1));
                }
            }
        }
        if (!closing) {
            if (!clearedGesture) {
                return;
            }
            dispatcher.playbackSession.refreshImageWindow();
            return;
        }
        // The close path stops the engine here, outside the lock.
        dispatcher.stop(current.writePosition, (String) current.allocator);
    }

    @Override
    public boolean acceptInit(WebSocketSession session, Object message) {
        InboundMessage inbound = (InboundMessage) message;
        BitMatrix holder = (BitMatrix) payload;
        OutboundChannel socket = (OutboundChannel) session;
        FenriBexEngine dispatcher = (FenriBexEngine) holder.engine;
        SampleDataQueue current;
        long receivedSeq;
        // First pass: confirm the binding and copy receivedSeq while holding the lock.
        synchronized (dispatcher.lock) {
            current = (SampleDataQueue) holder.sessionQueue;
            if (dispatcher.session != current || dispatcher.outbound != socket) {
                return false;
            }
            receivedSeq = dispatcher.receivedSeq;
        }
        // The init must be newer than anything already received.
        if (!FenriBexEngine.isNewerSenderViewport(current, inbound, receivedSeq)) {
            return false;
        }
        // The canvas is read without the engine lock; an init is refused when the session's
        // readHead differs from the canvas ID.
        CanvasState canvas = ((FenriBexEngine) holder.engine).playbackSession.mediaSessionHolder.canvas();
        if (!((String) ((SampleDataQueue) holder.sessionQueue).readHead).equals(canvas.canvasId)) {
            return false;
        }
        // Binding and freshness may have changed while unlocked, so both are checked again before
        // any state is changed.
        synchronized (((FenriBexEngine) holder.engine).lock) {
            FenriBexEngine activeEngine = (FenriBexEngine) holder.engine;
            SampleDataQueue activeSession = (SampleDataQueue) holder.sessionQueue;
            if (activeEngine.session != activeSession || activeEngine.outbound != socket
                    || !FenriBexEngine.isNewerSenderViewport(activeSession, inbound, activeEngine.receivedSeq)) {
                return false;
            }
            FenriBexEngine readyEngine = (FenriBexEngine) holder.engine;
            // Accepting the init consumes its seq, clears status and error text, and restarts the
            // reconnect budget's anchor at the current elapsed-realtime clock.
            readyEngine.receivedSeq = inbound.seq;
            readyEngine.state = "ACTIVE";
            readyEngine.statusReason = "";
            readyEngine.lastError = "";
            readyEngine.reconnectBudget.anchorTime = android.os.SystemClock.elapsedRealtime();
            FenriBexEngine readyDispatcher = (FenriBexEngine) holder.engine;
            SampleDataQueue readySession = (SampleDataQueue) holder.sessionQueue;
            String readyMessageId = inbound.sessionId;
            long canvasRevision = canvas.revision;
            // session_ready reuses the init's sessionId as the message ID and reports the canvas
            // revision read earlier.
            readyDispatcher.sendOutbound("{\"type\":\"session_ready\"," + FenriBexEngine.baseFields(
                    readySession, readyMessageId, readyDispatcher.nextLocalSeq())
                    + ",\"canvasRevision\":" + canvasRevision + "}");
            FenriBexEngine checkedEngine = (FenriBexEngine) holder.engine;
            // Returns true only if, after the send, the engine is still on this session and socket
            // and still ACTIVE.
            return checkedEngine.session == (SampleDataQueue) holder.sessionQueue
                    && checkedEngine.outbound == socket
                    && "ACTIVE".equals(checkedEngine.state);
        }
    }

    @Override
    public void onClose(WebSocketSession session, String reason) {
        BitMatrix holder = (BitMatrix) payload;
        OutboundChannel socket = (OutboundChannel) session;
        FenriBexEngine dispatcher = (FenriBexEngine) holder.engine;
        SampleDataQueue current = (SampleDataQueue) holder.sessionQueue;
        synchronized (dispatcher.lock) {
            // A close from a stale socket, or one arriving after the engine has no outbound
            // socket, is ignored.
            if (dispatcher.session != current || dispatcher.outbound == null || dispatcher.outbound != socket) {
                return;
            }
            // A null or empty reason becomes cancelled, and only the first reason is kept in
            // firstError.
            String safeReason = reason != null && reason.length() > 0 ? reason : "cancelled";
            if (dispatcher.firstError.length() == 0) {
                dispatcher.firstError = safeReason;
            }
            // For example handshake_http_status_503 gives stage handshake_http_status and status
            // 503, handshake_tls gives stage handshake_tls and status 0, and a non-handshake
            // reason leaves detail and inboundCount unchanged.
            String stage = safeReason.startsWith("handshake_http_status_")
                    ? "handshake_http_status"
                    : safeReason.startsWith("handshake_")
                    ? safeReason : "";
            if (stage.length() > 0) {
                dispatcher.detail = stage;
                int status = 0;
                if (safeReason.startsWith("handshake_http_status_")) {
                    try {
                        // 22 is the length of the handshake_http_status_ prefix; a non-numeric
                        // tail gives status 0.
                        status = Integer.parseInt(safeReason.substring(22));
                    } catch (NumberFormatException e) {
                        status = 0;
                    }
                }
                dispatcher.inboundCount = status;
            }
            // For example cancelled yields false, while handshake_timeout yields true through its
            // _timeout suffix.
            boolean error = "closed".equals(safeReason)
                    || "remoteClosed".equals(safeReason)
                    || "heartbeatTimeout".equals(safeReason)
                    || "write_progress_timeout".equals(safeReason)
                    || safeReason.endsWith("_io")
                    || safeReason.endsWith("_timeout")
                    || safeReason.endsWith("_closed");
            dispatcher.reportFailure(safeReason, "handshakeStage=" + dispatcher.detail
                    + " handshakeStatus=" + dispatcher.inboundCount, error);
        }
    }

    @Override
    public String nextHeartbeat(WebSocketSession session) {
        BitMatrix holder = (BitMatrix) payload;
        OutboundChannel socket = (OutboundChannel) session;
        synchronized (((FenriBexEngine) holder.engine).lock) {
            FenriBexEngine engine = (FenriBexEngine) holder.engine;
            SampleDataQueue current = (SampleDataQueue) holder.sessionQueue;
            // Returns null instead of a heartbeat once the engine has moved to another session or
            // socket; each heartbeat consumes a local seq.
            return engine.session == current && engine.outbound == socket
                    ? "{\"type\":\"heartbeat\"," + FenriBexEngine.baseFields(
                    current, "heartbeat", engine.nextLocalSeq()) + "}"
                    : null;
        }
    }

    public boolean checkCondition() {
        // Each kind asks whether the task in payload still matches the current generation of its
        // owner.
        switch (kind) {
            case 5: {
                DecodeTask2 subject = (DecodeTask2) payload;
                return ImageQueueManager.isCurrent(subject.cache, subject.generation, subject.sequence);
            }
            case 3: {
                // Kind 3 also requires that the renderer has not been released.
                RequestTask subject = (RequestTask) payload;
                return ((ImageRenderer) subject.owner).isCurrentGeneration(subject.seq)
                        && !((ImageRenderer) ((RequestTask) payload).owner).released;
            }
            case 4: {
                RenderTask subject = (RenderTask) payload;
                return subject.host.isCurrentGeneration(subject.generation);
            }
            default: {
                // Every kind other than 3, 4 and 5 is treated as a disk prefetch task.
                DiskPrefetchTask subject = (DiskPrefetchTask) payload;
                return ImageQueueManager.isCurrent(subject.cache, subject.generation, subject.sequence);
            }
        }
    }
}
