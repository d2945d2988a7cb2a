/*
 * Adapts one shared ReceiverRuntime to the SessionStore, EventSink, SessionGateway and
 * SessionObserver interfaces. Protocol, player and projection callbacks are turned into updates on
 * its receiverStateStore, projectionController, shell state, eventReporter and diagnosticsLog,
 * usually followed by a notifyState call. Most entry points lock the runtime object first, so
 * these updates are serialized across callers; beginMediaOperation also takes the
 * projectionController lock inside that one. Most fact handlers read the store's current
 * generation and drop the event when it is not positive or when the source is not the runtime's
 * current media, so callbacks left over from an earlier load change nothing. Session-control
 * commands come in through handleOwnerCommand, which builds a MediaSpan from the controller's
 * invite and passes it to handleAudioControl.
 */
package app.cache.net;

import android.os.Handler;

import app.audio.AudioStateResult;
import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import app.capability.VideoFormat;
import app.capability.ViewportConfig;
import app.cast.EventSink;
import app.cast.FlagState;
import app.cast.GuardedCheck;
import app.cast.ListenerCallbacks;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;
import app.cast.SenderHandle;
import app.cast.SessionControlChannel;
import app.cast.SessionStore;
import app.playback.BundleReader;
import app.playback.ComponentHolder;
import app.playback.RuntimeEnums;
import app.playback.TimedSink;
import app.player.ui.PlaybackControlHolder;
import app.runtime.LiveAudioCommands;
import app.update.ReceiverEnvironment;
import app.update.MediaItemCard;
import cast.extension.CastHelpers;
import cast.extension.ReceiverAdapter;
import cast.extension.SessionGateway;
import launch.BackgroundLaunchGate;
import session.BackgroundSession;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public final class RuntimeSessionBridge implements SessionStore, EventSink, SessionGateway, SessionObserver {
    /**
     * The runtime whose state every method reads and writes; its own monitor is the lock that
     * synchronized blocks in this class take.
     */
    public final ReceiverRuntime session;
    /**
     * Chooses how findByKey answers: 4 reads the local receiverStateStore, and any other value
     * asks the runtime.
     */
    public final int kind;
    public RuntimeSessionBridge(ReceiverRuntime state, int kind) { session = state; this.kind = kind; }
    /**
     * Delegates to tryStopSender with operation 0, which means the current generation and also
     * requires the source to be the same object as the current media; returns whether a stop was
     * forwarded.
     */
    @Override public boolean tryRunFor(MediaSource2 source, ReceiverAdapter adapter, Runnable action) {
        return tryStopSender(0L, source, adapter);
    }
/**
 * True only when the source's projection endpoint has a non-empty device name other than
 * "third-party-dlna" and a pairing code equal to camera, screen or window, ignoring case. A
 * missing endpoint or null fields become "", so for example an endpoint named "TV" with pairing
 * code "Screen" gives true, while any endpoint with an empty name gives false.
 */
@Override public boolean hasPending(MediaSource2 source) { synchronized (session) {
        // This local endpoint hides the field of the same name, so the runtime is reached as
        // this.session here.
        ReceiverEndpoint session = this.session.projectionFor(source);
        String pairingCode = session == null ? "" : session.pairingCode, name = session == null ? "" : session.deviceName;
        pairingCode = pairingCode == null ? "" : pairingCode;
        name = name == null ? "" : name;
        return name.length() > 0
                && !"third-party-dlna".equals(name)
                && ("camera".equals(pairingCode.toLowerCase(Locale.ROOT))
                || "screen".equals(pairingCode.toLowerCase(Locale.ROOT))
                || "window".equals(pairingCode.toLowerCase(Locale.ROOT)));
    } }

    /**
     * Shared body of createRecord, createRecordTimed and createRecordAt. Admission is decided
     * under both the runtime and projectionController locks, and one of three paths is taken: an
     * expected generation (createRecordAt), a bound operation, or an unbound operation with a null
     * binding. Every refusal returns a fresh PlaybackControlHolder(4, NOT_FOUND) before the store
     * is touched. A holder with a single entry then starts a new media event handler, shell
     * transition and reporter restart.
     */
    public PlaybackControlHolder beginMediaOperation(OperationKey operation, String label, String name, MediaSource2 source, Long sequence, Long stateGeneration, ReceiverEndpoint session) { synchronized (this.session) {
        PlaybackControlHolder result;
        synchronized (this.session.projectionController) {
            ProjectionSession controller = this.session.projectionController;
            // A null operation or a negative sequence is refused at once; a null sequence passes
            // because it means the caller gave none.
            if (operation == null || (sequence != null && sequence < 0)) return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
            FlagState binding = null;
            if (stateGeneration != null) {
                // The Long is unboxed, so the generation comparison is numeric. The endpoint must
                // be the same object as the controller's current request; for example, epoch 7
                // against store generation 8 is refused.
                if (this.session.receiverStateStore.getState().generation != stateGeneration || controller.currentRequest != session) return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
                binding = controller.activeMediaControlFor(session);
                // A placeholder request is only admitted when it already has an active media
                // control binding.
                if (ProjectionSession.isPlaceholderRequest(session) && binding == null) return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
            } else if (operation.isBound()) {
                // The freshness check only runs when a sequence was supplied; an active binding is
                // required either way.
                if (sequence != null && !controller.isFreshReady(sequence, operation, label)) return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
                binding = controller.activeMediaControl(operation);
                if (binding == null) return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
            }
            // Reached with a null binding when the operation is unbound and no generation was
            // given; the store alone then decides the outcome.
            result = this.session.receiverStateStore.beginOutcome(operation, label, name, source, binding);
        }
        // These cancellations run on every path past the admission checks, including when the
        // store produced no single entry.
        this.session.cancelStatusSync();
        this.session.cancelCompletion();
        if (result.hasSingleEntry()) {
            ReceiverState state = this.session.receiverStateStore.getState();
            // On the epoch path the handler keeps the endpoint only when it is a placeholder
            // request; otherwise it is built with no request.
            if (stateGeneration != null) this.session.mediaEvent = new RtspEventHandler(state.generation, source, ProjectionSession.isPlaceholderRequest(session) ? session : null);
            else {
                ProjectionSession controller = this.session.projectionController;
                RequestRecord current = controller.getCurrentState();
                // The controller's current request is attached only while its record exists and is
                // not terminal.
                ReceiverEndpoint request = current != null && !current.isTerminal() ? controller.getCurrentRequest() : null;
                this.session.mediaEvent = new RtspEventHandler(state.generation, source, request);
            }
            // The same reason string labels the shell state, the shell transition and the
            // notification, so they can be matched up in logs.
            this.session.shellState = this.session.shellState.withSession(state, System.currentTimeMillis(), "media-operation-v2");
            this.session.recordShellTransition(this.session.shellClock.attachEvent(System.currentTimeMillis()), "media-operation-v2");
            this.session.eventReporter.restart(source, state.sessionId, state.generation, "runtime.media_operation_v2", "kind=" + name);
            this.session.notifyState("media-operation-v2-begin");
        }
        return result;
    } }
    @Override public PlaybackControlHolder createRecord(OperationKey operation, String label, String name, MediaSource2 source) { return beginMediaOperation(operation, label, name, source, null, null, null);
    }

    @Override public PlaybackControlHolder createRecordTimed(OperationKey operation, String label, String name, MediaSource2 source, long sequence) { return beginMediaOperation(operation, label, name, source, sequence, null, null);
    }

    /**
     * Records a rejected outcome without starting a session. A bound operation with no active
     * control is refused with NOT_FOUND; otherwise the binding is looked up a second time and
     * passed on, or null for an unbound operation.
     */
    @Override
    public PlaybackControlHolder createRecordWithTag(OperationKey operation, String label, String name, String reason) { 
        synchronized (session) { 
            return operation.isBound()
                    && session.projectionController.activeMediaControl(operation) == null
                    ? new PlaybackControlHolder(4, OperationResult.NOT_FOUND)
                    : session.receiverStateStore.recordRejectedOutcome(operation, label, name, reason, operation.isBound() ? session.projectionController.activeMediaControl(operation) : null); 
        } 
    }

    @Override
    public PlaybackControlHolder createRecordAt(OperationKey operation, String label, MediaSource2 source, long epoch, ReceiverEndpoint session) { return beginMediaOperation(operation, label, "imageGroup", source, null, epoch, session);
    }

    /**
     * Reads the live handle for the operation and sequence under the runtime lock.
     */
    @Override public SenderHandle lookupState(OperationKey operation, long sequence) { synchronized (session) { return session.receiverStateStore.liveHandle(operation, sequence); } }

    /**
     * Like onPhase, onRequest, onRecoveryStep and onStart, this callback is dropped unless its
     * status reports ready, and then forwards to the matching handler below.
     */
    @Override public void onChannelError(MediaSource2 source, int stage, String reason, SessionFlags status) {
        synchronized (session) { if (status.isReady()) { onRouteSwitchFailed(source, stage, reason); } }
    }

    @Override public void onPhase(MediaSource2 source, int step, int stage, long owner, GuardedCheck status) {
        synchronized (session) { if (status.isReady()) { onPlayerFact(step, stage, owner, source); } }
    }

    /**
     * The ACTIVE sentinel skips the store's handle check; any other handle must be active with
     * flag false for the preparing fact to be recorded.
     */
    @Override public void recordEntry(SenderHandle session, String kind, String name, MediaSource2 source) {
        synchronized (this.session) { if (session == SenderHandle.ACTIVE || this.session.receiverStateStore.isActiveHandle(session, false)) onFinish(kind, name, source); }
    }

    /**
     * An active handle starts a new session exactly as a CAST_EXTENSION SetImageGroup message
     * would, through onProtocolReceived.
     */
    @Override public void recordEntryAt(MediaSource2 source, SenderHandle session) { synchronized (this.session) { if (this.session.receiverStateStore.isActiveHandle(session, false)) onProtocolReceived("CAST_EXTENSION", "SetImageGroup", source); } }

    @Override public void recordStep(SenderHandle session, String kind, String name, MediaSource2 source) {
        // Unlike recordEntry, the handle check passes true as its flag; a passing handle records a
        // protocol rejection with the given name.
        synchronized (this.session) { if (session == SenderHandle.ACTIVE || this.session.receiverStateStore.isActiveHandle(session, true)) recordFailure(name, source); }
    }

    @Override public void recordFailure(String name, MediaSource2 source) {
        // The failure is applied only to a live generation whose current media is this source; the
        // state is read again after onBlockingFailure so the log shows the updated session.
        synchronized (session) { long owner = session.receiverStateStore.getState().generation; if (owner > 0 && session.matchesCurrentMedia(source)) {
            session.receiverStateStore.onBlockingFailure(owner, name); ReceiverState state = session.receiverStateStore.getState();
            session.eventReporter.recordPlayEventForDevice("runtime.protocol_rejected", "reason=" + name, source);
            session.diagnosticsLog.debug("runtime-session", "protocol-rejected", "sessionId=" + state.sessionId + " generation=" + state.generation + " reason=" + name); session.notifyState("protocol-media-rejected"); } }
    }

    @Override public void onRequest(MediaSource2 source, int from, int target, SessionFlags status) {
        synchronized (session) { if (status.isReady()) onRouteSwitchStarted(source, from, target); }
    }

    @Override public void onRecoveryStep(MediaSource2 source, int target, SessionFlags status) {
        synchronized (session) { if (status.isReady()) onRouteSwitchCompleted(target, source); }
    }

    /**
     * Lets the source differ from the current media, since replacing it is the point; only a
     * missing generation or a null source stops it.
     */
    public void onMediaItemChanged(MediaSource2 source) { synchronized (session) {
        if (session.receiverStateStore.getState().generation <= 0 || source == null) return;
        ReceiverState state = session.receiverStateStore.onMediaSourceChanged(source);
        RtspEventHandler handler = session.mediaEvent;
        // The handler is rebuilt around the new source only while its generation is positive and
        // equals the store's; otherwise the existing handler stays. For example, handler
        // generation 3 with store generation 3 is rebuilt, but 3 against 4 is kept.
        if (handler != null) session.mediaEvent = handler.generation > 0 && handler.generation == state.generation ? new RtspEventHandler(handler.generation, source, (ReceiverEndpoint) handler.player) : handler;
        session.eventReporter.recordPlayEvent("runtime.session_media_item_changed", "protocol=CAST_EXTENSION source=ImagePage", source);
        session.diagnosticsLog.debug("runtime-session", "session-media-item-changed", "sessionId=" + state.sessionId + " generation=" + state.generation + " protocol=CAST_EXTENSION source=ImagePage uri=" + source.uri);
        session.notifyState("session-media-item-changed");
    } }

    /**
     * Starts a fresh DLNA session through onProtocolReceived, tries to open the player screen,
     * then picks the sink for the batch.
     */
    @Override public ListenerCallbacks beginBatch(MediaSource2 source) { synchronized (session) {
        onProtocolReceived("DLNA_AVTRANSPORT", "SetAVTransportURI", source);
        // A DLNA load has no projection invite: the player screen is opened from the runtime's host, as InviteTask
        // does; a launch the system refuses is reported and the load goes on.
        BackgroundSession host = session.hooks.sessionFor(session.foregroundSources);
        // Only RuntimeExceptions from the launch are caught and logged; the load continues after
        // them.
        try { if (host != null) BackgroundLaunchGate.tryLaunch(host.token, "", host.extra); }
        catch (RuntimeException blocked) { session.diagnosticsLog.warn("runtime-session", "player-launch-blocked", "protocol=DLNA_AVTRANSPORT error=" + blocked.getClass().getSimpleName()); }
        ReceiverState state = session.receiverStateStore.getState();
        long owner = state.generation;
        // A BundleReader(7) is returned when the store's media is not this exact source object or
        // its generation is already claimed; otherwise a TimedSink tied to the generation and this
        // bridge.
        return state.media != source || !session.receiverStateStore.isUnclaimedGeneration(owner) ? new BundleReader(7) : new TimedSink(owner, this);
    } }
    @Override public long getEpoch() { synchronized (session) { return session.receiverStateStore.getState().generation; } }

@Override public SenderHandle findSession(OperationKey operation, long sequence) { synchronized (session) { return session.receiverStateStore.matchingHandle(operation, sequence); } }


    /**
     * Operation 0 stands for the current generation and additionally needs the source to be the
     * same object as the store's media. The adapter must be ready and the generation unclaimed.
     * For example, with generation 5 unclaimed and a matching source, Stop is forwarded to onEvent
     * with the store's media and reason SENDER_STOP, and true is returned even if onEvent then
     * finds nothing to stop.
     */
    public boolean tryStopSender(long operation, MediaSource2 source, ReceiverAdapter owner) { synchronized (session) {
        ReceiverState state = session.receiverStateStore.getState();
        long generation = operation == 0L ? state.generation : operation;
        if (!owner.isReady() || !session.receiverStateStore.isUnclaimedGeneration(generation) || operation == 0L && state.media != source) return false;
        onEvent("DLNA_AVTRANSPORT", "Stop", state.media, "SENDER_STOP"); return true;
    } }

/**
 * A notification is sent only when the store reports the operation as matching the current
 * session.
 */
@Override public boolean isDuplicate(long operation, long sequence, String label) { synchronized (session) { boolean duplicate = session.receiverStateStore.matchesCurrentSession(operation, sequence, label); if (duplicate) session.notifyState("media-operation-v2-replaced"); return duplicate; } }

    @Override public boolean isAllowed(OperationKey operation, long sequence, int owner, String reason) {
        synchronized (session) { 
            // Listeners are notified only when the store actually raised the outcome's priority.
            boolean allowed = session.receiverStateStore.increaseOutcomePriority(operation, sequence, owner, reason); 
            if (allowed) session.notifyState("media-operation-v2-update"); 
            return allowed; 
        } 
    }
    /**
     * Ending the outcome notifies listeners only when the returned result is retryable.
     */
    @Override public OperationResult findChild(long operation, OperationKey session, String name) { synchronized (this.session) { OperationResult result = this.session.receiverStateStore.endOutcome(operation, session, name); if (result.retryable) this.session.notifyState("media-operation-v2-stop"); return result; } }
    /**
     * These three delegate straight to the runtime without taking its lock here.
     */
    @Override public OperationResult getProjectionPayload(MediaItemCard card, long magic) { return session.getProjectionPayload(card, magic); }
    @Override public PlaybackControlHolder getCurrentMediaUrl(MediaItemCard card) { return session.getCurrentMediaUrl(card); }
    @Override public OperationResult startSession(OperationKey operation, long sequence, String label, String name, String reason, String detail) { return session.startSession(operation, sequence, label, name, reason, detail); }
    /**
     * The default branch calls the runtime's pollSessionState, not this class's, so it does not
     * loop back through the override below.
     */
    @Override public OperationResult findByKey(OperationKey session, long sequence) { switch(kind) { case 4: synchronized (this.session) { return this.session.receiverStateStore.lookupOutcome(session, sequence); }
    default: return this.session.pollSessionState(session, sequence); } }
    /** The gateway's poll is findByKey: kind 4 answers from the local store, the others from the runtime. */
    @Override public OperationResult pollSessionState(OperationKey key, long readTimeoutMs) { return findByKey(key, readTimeoutMs); }

/**
 * Unbound operations always get sequence 0; bound ones get whatever bindMedia returns from the
 * projection controller.
 */
@Override public long nextSequence(OperationKey session, String name) { synchronized (this.session) { return !session.isBound() ? 0L : this.session.projectionController.bindMedia(session, name); } }
    @Override public void onStart(MediaSource2 source, long owner, String reason, GuardedCheck status) { synchronized (session) { if (status.isReady()) onPlaybackFailed(source, owner, reason); } }
    /**
     * Takes no lock. A live-audio command always qualifies; otherwise the input qualifies only
     * when a foreground tracker exists and the JSON type field is runtime_owner_session_create.
     * Malformed JSON leaves create false.
     */
    public boolean isRuntimeOwnerCreate(String input) {
        if (session.busyHandler.isLiveAudioCommand(input)) return true;
        if (session.foregroundTracker != null) {
            boolean create = false;
            try {
                create = "runtime_owner_session_create".equals(new JSONObject(input).optString("type", ""));
            } catch (Exception ignored) { }
            if (create) return true;
        }
        return false;
    }
    /**
     * Marks the current generation as preparing and updates the reporter's label before recording,
     * so the event carries the new state.
     */
    @Override public void onFinish(String kind, String reason, MediaSource2 source) { synchronized (session) {
        long owner = session.receiverStateStore.getState().generation;
        if (owner <= 0 || !session.matchesCurrentMedia(source)) return;
        ReceiverState state = session.receiverStateStore.onMediaPreparing(owner);
        session.eventReporter.updateLabel(state.generation, state.sessionId);
        session.eventReporter.recordPlayEventForDevice("runtime.media_preparing", "protocol=" + kind + " source=" + reason, source);
        session.diagnosticsLog.debug("runtime-session", "media-preparing", "sessionId=" + state.sessionId + " generation=" + state.generation + " protocol=" + kind + " source=" + reason + " type=" + (source == null ? "" : source.type)); session.notifyState("media-preparing");
    } }

    /**
     * Opens a new session unconditionally, with no generation or media check. Pending status-sync
     * and completion work is cancelled before the store begins the session, and the media event
     * handler, shell state, reporter, log and shell transition are then all keyed to the new
     * generation.
     */
    public void onProtocolReceived(String kind, String name, MediaSource2 source) {
        synchronized (session) {
            session.cancelStatusSync();
            session.cancelCompletion();
            ReceiverState state = session.receiverStateStore.beginSession(source);
            ProjectionSession controller = session.projectionController;
            RequestRecord current = controller.getCurrentState();
            // The current request is attached only while the controller holds a non-terminal
            // record.
            session.mediaEvent = new RtspEventHandler(state.generation, source, current != null && !current.isTerminal() ? controller.getCurrentRequest() : null);
            session.shellState = session.shellState.withSession(state, System.currentTimeMillis(), "protocol-media-received");
            session.eventReporter.restart(source, state.sessionId, state.generation, "runtime.protocol_received", "protocol=" + kind + " source=" + name);
            session.diagnosticsLog.debug("runtime-session", "protocol-received", "sessionId=" + state.sessionId + " generation=" + state.generation + " protocol=" + kind + " source=" + name + " type=" + (source == null ? "" : source.type) + " uri=" + (source == null ? "" : source.uri));
            session.recordShellTransition(session.shellClock.attachEvent(System.currentTimeMillis()), "protocol-media-received");
            session.postIdle();
            session.notifyState("protocol-media-received");
        }
    }

    @Override public void onSample(MediaSource2 source, ViewportConfig config, CanvasState canvas, SenderHandle session, SessionFlags status) {
        // Unlike the other ready-checks, a null status is tolerated here and treated as not ready.
        synchronized (this.session) { if (status != null && status.isReady() && (session == SenderHandle.ACTIVE || this.session.receiverStateStore.isActiveHandle(session, false))) updateImageViewport(source, config, canvas); }
    }

    public long getSenderGeneration() { synchronized (session) { PlaybackSession history = session.playbackSession; return history == null ? 0L : history.mediaGeneration; } }
    /**
     * The session reference is read under the runtime lock, but the snapshot is taken outside it,
     * so the snapshot call never runs while the runtime lock is held.
     */
    public long getPosition() { PlaybackSession history; synchronized (session) { history = session.playbackSession; } return history == null ? 0L : history.captureSnapshot().positionMs; }
    public VideoFormat getCapabilities() { PlaybackSession history; synchronized (session) { history = session.playbackSession; } return history == null ? VideoFormat.DEFAULT : history.getVideoSize(); }
    /**
     * With no playback session, the snapshot has no media, position 0, both float values at 1.0
     * and the flag false.
     */
    public PlaybackSnapshot getMediaStatus() { PlaybackSession history; synchronized (session) { history = session.playbackSession; } return history == null ? new PlaybackSnapshot(null, 0L, 1.0f, 1.0f, false) : history.captureSnapshot(); }
    /**
     * Moves the sender's position onto the current player. The target generation is the sender
     * generation only when buffered is true, otherwise 0.
     */
    public void updateSessionPosition(ReceiverEndpoint client, long metadataVersion, long position, boolean buffered, long senderGeneration) {
        MediaSpan span = new MediaSpan(client.appId, client.connectTimeoutMillis, metadataVersion, "", client.readTimeoutMillis, position, false);
        SessionHandle current = ReceiverRuntime.findCurrentMedia(session, span);
        if (current != null) {
            PlaybackSession history = current.session;
            long generation = current.sessionId;
            long target = buffered ? senderGeneration : 0L;
            PlayerAdapter player;
            synchronized (history) {
                // Rechecked under the session's own lock: a stale generation, a missing adapter or
                // playback stage 11, 8 or 7 drops the update.
                if (generation <= 0L || history.mediaGeneration != generation || history.adapter == null || history.playbackStage == 11 || history.playbackStage == 8 || history.playbackStage == 7) return;
                player = history.adapter;
            }
            // The adapter is called after the session lock is released.
            player.applySenderPosition(generation, position, target);
        }
    }
    @Override public void onWarning(String kind, String name, MediaSource2 source, String source2, SenderHandle session) {
        // Sentinels are refused here, including ACTIVE, and the handle must be active with flag
        // true and started. The store's outcome must be retryable, stamped with the current
        // generation and matched by the handle. For imageGroup outcomes the source becomes the
        // store's media, which must be an image, before the stop is forwarded to onEvent.
        synchronized (this.session) { if (session == null || session == SenderHandle.INACTIVE || session == SenderHandle.ACTIVE || !this.session.receiverStateStore.isActiveHandle(session, true) || !session.isStarted()) return; OperationResult active = this.session.receiverStateStore.observeOutcome(); ReceiverState state = this.session.receiverStateStore.getState(); if (!active.retryable || active.timestamp != state.generation || !session.matches(active.key, state.generation)) return; if ("imageGroup".equals(active.message)) { source = state.media; if (source == null || source.type != MediaType.IMAGE) return; } onEvent(kind, name, source, source2); }
    }

    /**
     * Returns the reply JSON for a session-control command. Live-audio commands are checked step
     * by step against the span; any mismatch of protocol, session id, sender generation or media
     * revision falls through to a stale reply. Other commands are passed to the foreground
     * tracker's delegate.
     */
    public String handleAudioControl(MediaSpan span, String json) {
        if (session.busyHandler.isLiveAudioCommand(json)) {
            LiveAudioCommands commands = session.busyHandler;
            String requestId = SessionControlChannel.readStringField(json, "requestId");
            long audioRevision = SessionControlChannel.readLongField(json, "audioRevision");
            // Each field must match exactly: protocol cast-session/1, sessionId equal to
            // span.label, senderGeneration equal to span.startMs and mediaRevision equal to
            // span.durationMs.
            if ("cast-session/1".equals(SessionControlChannel.readStringField(json, "protocol"))) {
                String sessionId = SessionControlChannel.readStringField(json, "sessionId");
                if (span.label.equals(sessionId)) {
                    long senderGeneration = SessionControlChannel.readLongField(json, "senderGeneration");
                    if (span.startMs == senderGeneration) {
                        long mediaRevision = SessionControlChannel.readLongField(json, "mediaRevision");
                        if (span.durationMs == mediaRevision) {
                            // A span whose invite did not arm audio control is rejected with
                            // RUNTIME_SYSTEM_AUDIO_CONTROL_UNSUPPORTED before the target state is
                            // read.
                            if (!span.flagged) {
                                return LiveAudioCommands.buildReply(span, requestId, audioRevision, "rejected", "RUNTIME_SYSTEM_AUDIO_CONTROL_UNSUPPORTED");
                            }
                            String targetState = SessionControlChannel.readStringField(json, "targetState");
                            // 1 = muted, 2 = audible, 0 = unknown command
                            int target;
                            if ("muted".equals(targetState)) {
                                target = 1;
                            } else if ("audible".equals(targetState)) {
                                target = 2;
                            } else {
                                target = 0;
                            }
                            // A command is valid only with a known target state, a positive audio
                            // revision and a non-empty request id; for example, targetState
                            // "muted" with revision 0 is rejected as an invalid command.
                            if (target != 0 && audioRevision > 0L && requestId.length() != 0) {
                                // The lookup goes through the runtime of the bridge that owns the
                                // live audio commands.
                                SessionHandle current = ReceiverRuntime.findCurrentMedia(((RuntimeSessionBridge) commands.owner).session, span);
                                if (current != null) {
                                    PlaybackSession history = current.session;
                                    if (history != null) {
                                        long generation = current.sessionId;
                                        if (generation > 0L) {
                                            AudioStateResult result;
                                            apply: {
                                                PlayerAdapter player;
                                                synchronized (history) {
                                                    // Checked again under the session lock because the
                                                    // generation or adapter may change after the lookup;
                                                    // a failure yields a stale result without calling
                                                    // the player.
                                                    if (generation <= 0L || history.mediaGeneration != generation || history.adapter == null || history.playbackStage == 11
                                                            || history.playbackStage == 8 || history.playbackStage == 7) {
                                                        result = new AudioStateResult(2, audioRevision, "LIVE_AUDIO_STATE_STALE");
                                                        break apply;
                                                    }
                                                    player = history.adapter;
                                                }
                                                // Called outside the session lock, like
                                                // updateSessionPosition.
                                                result = player.applyAudioState(generation, audioRevision, target);
                                            }
                                            // Status 1 maps to applied with an empty reason, 2 to
                                            // stale and any other value to rejected, each carrying
                                            // the player's reason.
                                            int status = result.status;
                                            if (status == 1) {
                                                return LiveAudioCommands.buildReply(span, requestId, audioRevision, "applied", "");
                                            }
                                            return status == 2 ? LiveAudioCommands.buildReply(span, requestId, audioRevision, "stale", result.reason)
                                                    : LiveAudioCommands.buildReply(span, requestId, audioRevision, "rejected", result.reason);
                                        }
                                    }
                                }
                                // Reached when there is no current media, no playback session or
                                // no positive generation.
                                return LiveAudioCommands.buildReply(span, requestId, audioRevision, "stale", "LIVE_AUDIO_STATE_STALE");
                            }
                            return LiveAudioCommands.buildReply(span, requestId, audioRevision, "rejected", "LIVE_AUDIO_STATE_INVALID_COMMAND");
                        }
                    }
                }
            }
            return LiveAudioCommands.buildReply(span, requestId, audioRevision, "stale", "LIVE_AUDIO_STATE_STALE");
        }
        CastReceiverSupport tracker = session.foregroundTracker;
        String reply;
        // Without a foreground tracker the reply is the empty string.
        if (tracker == null) {
            reply = "";
        } else {
            try {
                // Invoked with a null receiver, so the delegate must be a static Method returning
                // a String.
                reply = (String) ((Method) tracker.delegate).invoke(null, json, span.label, span.startMs, span.endMs, (String) span.payload, span.durationMs, span.bufferedMs);
            } catch (ReflectiveOperationException exception) {
                ReceiverEnvironment.rootCause(exception);
                // A reflective failure is rethrown unchecked, carrying the root cause found by
                // ReceiverEnvironment.
                throw new IllegalStateException("authenticated Runtime Owner create failed", ReceiverEnvironment.rootCause(exception));
            }
            // The reply is parsed only to read its fields; any parse error is ignored and the
            // string is returned as received.
            try {
                JSONObject result = new JSONObject(reply).getJSONObject("reply");
                boolean accepted = result.optBoolean("accepted", false);
                if (!accepted) {
                    result.optString("errorCode", "unknown");
                }
                if (accepted) {
                    result.optInt("lanPort", 0);
                }
            } catch (Exception ignored) { }
        }
        return reply;
    }

    /**
     * A command isRuntimeOwnerCreate accepted, received on the session-control channel of the given
     * controller. Its span is that session as the live header describes it: the invite's session
     * id, sender generation and media revision, the runtime's receiver generation, the controller's
     * session id as epoch, its next event sequence, and whether the invite armed runtime system
     * audio control (version 1 with the route armed). "" when the controller has no invite.
     */
    public String handleOwnerCommand(SessionController controller, String json) {
        ReceiverEndpoint invite;
        long eventSeq;
        // The invite and next sequence are read together under the controller's lock so they
        // describe the same moment.
        synchronized (controller.lock) {
            invite = controller.invite;
            eventSeq = controller.nextSeq;
        }
        if (invite == null) return "";
        long receiverGeneration;
        // The runtime lock is taken only after the controller lock is released, so this method
        // never holds both.
        synchronized (session) { receiverGeneration = session.receiverStateStore.getState().generation; }
        MediaSpan span = new MediaSpan(invite.appId, invite.connectTimeoutMillis, receiverGeneration, controller.sessionId,
                invite.readTimeoutMillis, eventSeq, invite.maxRetries == 1 && invite.secure);
        return handleAudioControl(span, json);
    }

    @Override
    public void onNotice(String name, String source, MediaSource2 source2) {
        synchronized (session) {
            session.eventReporter.recordPlayEvent(name, source, source2);
            session.diagnosticsLog.debug("runtime-startup", "startupTimeline", "stage=" + name + " type=" + (source2 == null ? "" : source2.type) + " uri=" + (source2 == null ? "" : source2.uri) + " detail=" + (source == null ? "" : source));
        }
    }

    @Override
    public void onComplete(MediaSource2 source, SenderHandle session) { synchronized (this.session) { if (session == SenderHandle.ACTIVE || this.session.receiverStateStore.isActiveHandle(session, false)) onMediaItemChanged(source); } }

/**
 * Handles a stop request for the current media. The default engine decides from the media type,
 * reason and projection endpoint; the store and projection controller apply that decision; the
 * shell is closed or detached warm; and a status-sync task is scheduled when the decision asks for
 * a grace delay.
 */
@Override public void onEvent(String kind, String name, MediaSource2 source, String source2) {
        synchronized (session) {
            long owner = session.receiverStateStore.getState().generation;
            if (owner <= 0 || !session.matchesCurrentMedia(source)) {
                return;
            }
            RequestRecord request = session.projectionController.getCurrentState();
            ReceiverEndpoint receiver = session.projectionFor(source);
            StopDecision decision = session.defaultEngine.decideStop(new ComponentHolder(
                    source == null ? MediaType.UNKNOWN : source.type,
                    source2,
                    receiver == null ? "" : receiver.pairingCode,
                    receiver != null ? receiver.deviceName : ""));
            ReceiverState state = session.receiverStateStore.onStopRequested(owner, decision);
            // A non-null result means the current projection was stopped, and that record replaces
            // the earlier one in the log line.
            RequestRecord stopped = session.projectionController.stopIfCurrent(receiver, decision.reason, "播放已停止");
            if (stopped != null) request = stopped;
            session.cancelCompletion();
            session.eventReporter.recordPlayEventForDevice("runtime.stop_requested", "reason=" + source2, source);
            session.diagnosticsLog.debug("runtime-session", "stop-requested", "sessionId=" + state.sessionId + " generation=" + state.generation + " reason=" + source2 + " decision=" + RuntimeEnums.getReleasePolicyName(decision.code) + " graceMs=" + decision.delayMs + " monotonicMs=" + (System.nanoTime() / 1_000_000L) + " projectionStatus=" + (request == null ? "" : request.state) + " sourceKind=" + (receiver == null ? "" : receiver.pairingCode));
            // closeSession takes priority; keepSender is only consulted when the session stays
            // open.
            if (decision.closeSession) {
                session.recordShellTransition(session.shellClock.exitEvent(System.currentTimeMillis()), "stop-finish-shell");
            } else if (decision.keepSender) {
                // Release policy code 3 also hides the player UI and relabels the shell before the
                // warm detach.
                if (decision.code == 3) {
                    session.setPlayerUiReady(false);
                    session.shellState = session.shellState.withReason("stop-hidden-warm-shell");
                }
                session.recordShellTransition(session.shellClock.warmDetachEvent(System.currentTimeMillis()), "stop-warm-shell");
            }
            long delay = decision.delayMs;
            // With a positive delay, the generation is saved in statusSyncDueMs and any earlier
            // pending task is removed first, so only one sync stays queued. For example, delayMs
            // 1500 runs the task about 1.5 s later; with no main handler nothing is scheduled.
            if (delay <= 0L) {
                session.cancelStatusSync();
            } else {
                session.statusSyncDueMs = state.generation;
                Handler handler = session.mainHandler;
                if (handler != null) {
                    handler.removeCallbacks(session.statusSyncTask);
                    handler.postDelayed(session.statusSyncTask, delay);
                }
            }
            session.notifyState("stop-requested");
        }
    }
    /**
     * Applies a finished route switch for the current generation and logs the renderer name of the
     * target.
     */
    public void onRouteSwitchCompleted(int target, MediaSource2 source) { synchronized (session) {
        long owner = session.receiverStateStore.getState().generation;
        if (owner <= 0 || !session.matchesCurrentMedia(source)) return;
        ReceiverState state = session.receiverStateStore.onRouteSwitchCompleted(target, owner);
        session.eventReporter.recordPlayEventForDevice("runtime.route_switch_completed", "route=" + CastHelpers.rendererTypeName(target), source);
        session.diagnosticsLog.debug("runtime-session", "route-switch-completed", "sessionId=" + state.sessionId + " generation=" + state.generation + " route=" + CastHelpers.rendererTypeName(target));
        session.notifyState("route-switch-completed");
    } }
    /**
     * Unlike the other fact handlers, a fact arriving before any generation exists is accepted
     * when it has a source and is adopted by the store; after that, facts for other media are
     * dropped.
     */
    public void onPlayerFact(int step, int stage, long owner, MediaSource2 source) {
        synchronized (session) {
            // Computed before the store update, so it reflects the state the fact arrived in.
            boolean adoptedUnboundFact = session.receiverStateStore.getState().generation <= 0 && source != null;
            if (session.receiverStateStore.getState().generation <= 0) {
                if (source == null) return;
            } else if (!session.matchesCurrentMedia(source)) return;
            ReceiverState state = session.receiverStateStore.onPlaybackFactForSource(step, stage, owner, source);
            ReceiverEndpoint request = session.projectionFor(source);
            // Syncs the projection record with the new state; a returned record is only logged.
            RequestRecord projection = LegacyMediaUtils.mapEventForSession(
                    session.projectionController,
                    state,
                    request);
            if (projection != null) {
                session.diagnosticsLog.debug(
                        "runtime-session",
                        "projection-status-synced",
                        "sessionId=" + state.sessionId
                                + " generation=" + state.generation
                                + " status=" + projection.state
                                + " reason=" + projection.sender
                                + " playerState=" + CastHelpers.playbackStateLabel(step)
                                + " playbackMediaGeneration=" + owner
                                + " source=typed-player-fact");
            }
            session.eventReporter.updateLabel(state.generation, state.sessionId);
            session.eventReporter.recordPlayEventForDevice(
                    "runtime.player_fact." + CastHelpers.playbackStateLabel(step),
                    "route=" + CastHelpers.rendererTypeName(stage),
                    source);
            // Phase 15 hands the state to the runtime's completion handling; every other phase
            // cancels pending completion.
            if (state.phase == 15) {
                ReceiverRuntime.handleCompletion(session, state);
            } else {
                session.cancelCompletion();
            }
            session.postIdle();
            if (adoptedUnboundFact) {
                session.diagnosticsLog.debug(
                        "runtime-session",
                        "adopt-player-fact",
                        "sessionId=" + state.sessionId
                                + " generation=" + state.generation
                                + " state=" + CastHelpers.playbackStateLabel(step)
                                + " route=" + CastHelpers.rendererTypeName(stage)
                                + " uri=" + source.uri);
            }
            session.notifyState("player-fact");
        }
    }

    /**
     * Maps the failure detail through mapWebPageError before storing it, then syncs the projection
     * record with the failed state.
     */
    public void onPlaybackFailed(MediaSource2 source, long owner, String detail) {
        synchronized (session) {
            ReceiverState state = session.receiverStateStore.getState();
            if (state.generation <= 0 || !session.matchesCurrentMedia(source)) return;
            state = session.receiverStateStore.onPlaybackFailure(
                    state.generation,
                    owner,
                    ReceiverRuntime.mapWebPageError(detail));
            ReceiverEndpoint request = session.projectionFor(source);
            LegacyMediaUtils.mapEventForSession(
                    session.projectionController,
                    state,
                    request);
            session.notifyState("playback-failure-fact");
        }
    }

    /**
     * The target is logged as the rollback route, and a null detail is written as empty.
     */
    public void onRouteSwitchFailed(MediaSource2 source, int target, String detail) {
        synchronized (session) {
            long owner = session.receiverStateStore.getState().generation;
            if (owner <= 0 || !session.matchesCurrentMedia(source)) return;
            ReceiverState state = session.receiverStateStore.onRouteSwitchFailed(target, owner);
            session.eventReporter.recordPlayEventForDevice(
                    "runtime.route_switch_failed",
                    "rollback=" + CastHelpers.rendererTypeName(target) + " reason=" + (detail == null ? "" : detail),
                    source);
            session.diagnosticsLog.debug(
                    "runtime-session",
                    "route-switch-failed",
                    "sessionId=" + state.sessionId
                            + " generation=" + state.generation
                            + " rollback=" + CastHelpers.rendererTypeName(target)
                            + " reason=" + (detail == null ? "" : detail));
            session.notifyState("route-switch-failed");
        }
    }

    /**
     * Stores presentation facts against the current generation only; nothing goes to the reporter
     * or log here.
     */
    @Override public void recordSummary(long position, long buffered, long duration, long speed, String reason, MediaSource2 source, boolean persist) {
        synchronized (session) {
            ReceiverState state = session.receiverStateStore.getState();
            if (state.generation <= 0 || !session.matchesCurrentMedia(source)) return;
            session.receiverStateStore.onPresentationFact(
                    state.generation,
                    position,
                    buffered,
                    duration,
                    speed,
                    reason,
                    persist);
            session.notifyState("playback-presentation-fact");
        }
    }

    /**
     * The store receives only the generation; the from and to routes appear only in the reporter
     * and log.
     */
    public void onRouteSwitchStarted(MediaSource2 source, int current, int target) {
        synchronized (session) {
            long owner = session.receiverStateStore.getState().generation;
            if (owner <= 0 || !session.matchesCurrentMedia(source)) return;
            ReceiverState state = session.receiverStateStore.onRouteSwitchStarted(owner);
            session.eventReporter.recordPlayEventForDevice(
                    "runtime.route_switch_started",
                    "from=" + CastHelpers.rendererTypeName(current) + " to=" + CastHelpers.rendererTypeName(target),
                    source);
            session.diagnosticsLog.debug(
                    "runtime-session",
                    "route-switch-started",
                    "sessionId=" + state.sessionId
                            + " generation=" + state.generation
                            + " from=" + CastHelpers.rendererTypeName(current)
                            + " to=" + CastHelpers.rendererTypeName(target));
            session.notifyState("route-switch-started");
        }
    }

    /**
     * The store receives the config and canvas as given, including nulls; the defaults are used
     * only for the reported width, height and layout.
     */
    public void updateImageViewport(MediaSource2 source, ViewportConfig config, CanvasState canvas) {
        synchronized (session) {
            long sessionId = session.receiverStateStore.getState().generation;
            if (sessionId <= 0 || !session.matchesCurrentMedia(source)) return;
            session.receiverStateStore.onImageViewport(session.receiverStateStore.getState().generation, config, canvas);
            ViewportConfig size = config == null ? ViewportConfig.DEFAULT : config;
            CanvasState rect = canvas == null ? CanvasState.EMPTY : canvas;
            session.eventReporter.recordPlayEventForDevice(
                    "runtime.image_viewport_fact",
                    "width=" + size.imageWidth + " height=" + size.imageHeight + " canvas=" + rect.layout,
                    source);
            session.notifyState("image-viewport-fact");
        }
    }
}
