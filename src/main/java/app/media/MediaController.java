/*
 * Sits between the runtime and one attached media adapter, tracking media bindings in two maps
 * under this object's monitor: one keyed by session and operation, one keyed by session and
 * receiver generation holding the current owner. An apply command is validated, checked against a
 * fresh BusinessSession snapshot, deduplicated against earlier bindings, screened for stale or
 * conflicting revisions and registered. It is then forwarded to the adapter outside the lock. A
 * response whose isBusy() is false rolls the registration back; a busy one marks the binding
 * accepted and cancels the binding it superseded. Render and playback events are forwarded to the
 * sink only when they match the current owner. close cancels every remaining binding and closes
 * the adapter.
 */
package app.media;

import app.access.SessionInfo;
import app.cache.net.ReceiverQueue;
import app.playback.PlaybackAdapter;
import app.runtime.control.BusinessSession;
import app.runtime.control.CapabilityCategory;
import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CapabilityKind;
import app.runtime.control.CommandOptions;
import app.runtime.control.ErrorCode;
import app.runtime.control.MediaCapability;
import app.runtime.control.Participant;
import app.runtime.control.ParticipantListener;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;

import R.RuntimeCoreHandler;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.screenruntime.castadapter.AndroidRuntimeMediaAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Media facade: only one binding owns a presentation for one BusinessSession generation. */
public final class MediaController implements MediaCapability, ParticipantListener, AutoCloseable {
    /**
     * Supplies BusinessSession snapshots through readSnapshot for both incoming requests and
     * eviction checks.
     */
    public final RuntimeCoreHandler receiver;
    /**
     * The constructor sets this only to ParticipantListener.NO_OP; events that pass the filters in
     * dispatchWithParticipant end here.
     */
    public final ParticipantListener sink;
    /**
     * Holds every live binding, including ones still awaiting the adapter's answer; new keys are
     * refused once it reaches 64 entries.
     */
    public final LinkedHashMap<String, MediaBinding> bindingsByOperation = new LinkedHashMap<>();
    /**
     * Maps each session generation to its owning binding; events for a binding no longer stored
     * here are dropped.
     */
    public final LinkedHashMap<String, MediaBinding> bindingsByPresentation = new LinkedHashMap<>();
    /**
     * Set once by attachDelegate and cleared by close.
     */
    public AndroidRuntimeMediaAdapter delegate;
    public boolean closed;

    public MediaController(RuntimeCoreHandler receiver) {
        this.receiver = receiver;
        sink = ParticipantListener.NO_OP;
    }

    /**
     * Advertises version 3 with the caller's options and the MEDIA adapter only while a delegate
     * is attached and the controller is open; otherwise it advertises version 1, default options
     * and no adapters.
     */
    public CapabilityDescriptor describeCapability(CommandOptions contributedOptions) {
        EnumMap<CapabilityKind, Object> adapters = new EnumMap<>(CapabilityKind.class);
        adapters.put(CapabilityKind.MEDIA, this);
        return new CapabilityDescriptor(
                "runtime.media.v1",
                CapabilityCategory.C,
                hasDelegate() ? 3 : 1,
                Collections.singletonList("runtime.core.v2"),
                hasDelegate() && contributedOptions != null
                        ? contributedOptions
                        : CommandOptions.DEFAULT,
                hasDelegate() ? adapters : Collections.emptyMap());
    }

    /**
     * Runs its checks in a fixed order: delegate present, capability id, stop routing, command
     * name, payload, session, then the binding rules under the lock. The adapter is called only
     * after the new binding is registered and the lock is released.
     */
    @Override
    public ReceiverQueue handle(RuntimeCommand command) {
        RequestContext data = (RequestContext) command.data;
        // Read once, so every later step uses the same delegate even if close runs concurrently.
        MediaCapability currentDelegate = currentDelegate();
        if (currentDelegate == null) return ReceiverQueue.unavailable(data);
        if (!"runtime.media.v1".equals(data.capabilityId)) {
            return reject(data, "capabilityMismatch",
                    "Runtime Media capability does not match");
        }
        if ("runtime.media.stop.v1".equals(command.value)) {
            return handleStop(command, currentDelegate);
        }
        if (!"runtime.media.apply.v1".equals(command.value)) {
            return reject(data, "unsupportedCommand", "Unsupported Runtime Media command");
        }
        final SessionInfo info;
        try {
            info = parseApplyPayload(command);
        } catch (IllegalArgumentException error) {
            return reject(data, "invalidPayload", safeMessage(error, "Runtime Media binding failed"));
        }

        // The snapshot is read before locking; the checks below compare the request against it.
        BusinessSession session = receiver.readSnapshot(data.businessSessionId);
        ReceiverQueue failure = checkSession(data, session);
        if (failure != null) return failure;
        // Built before the lock so the map work inside stays short.
        MediaBinding binding = new MediaBinding(
                data,
                info.sessionId,
                info.generation,
                info.startedAt);
        MediaBinding replaceable;
        ArrayList<MediaBinding> stale = new ArrayList<>();
        synchronized (this) {
            // After checkSession passed, the session id and generation here equal the header's, so
            // this finds the current owner of the request's session generation.
            replaceable =
                    bindingsByPresentation.get(generationKey(session.generation, session.sessionId));
            MediaBinding exact = bindingsByOperation.get(
                    operationKey(data.businessSessionId, data.operationId));
            // A repeated operation key is treated as a retry: an accepted binding answers with
            // status 2 and ErrorCode.EMPTY, while one still awaiting the adapter answers
            // operationInFlight with its error flag set to true.
            if (exact != null) {
                if (!exact.matches(data, info)) {
                    return reject(data, "operationIdentityConflict",
                            "Runtime Media operation identity was reused with different payload");
                }
                return exact.accepted
                        ? new ReceiverQueue(data, 2, false,
                                ErrorCode.EMPTY)
                        : new ReceiverQueue(data, 3, true,
                                new ErrorCode("runtime.media.v1",
                                        "operationInFlight",
                                        "Runtime Media operation is still being accepted",
                                        true));
            }
            // An owner with the same revision and operation id is also treated as a retry, with a
            // fingerprint mismatch reported under its own code.
            if (replaceable != null
                    && replaceable.presentationRevision == info.generation
                    && replaceable.operationId.equals(data.operationId)) {
                if (!replaceable.matches(data, info)) {
                    return reject(data, "payloadFingerprintConflict",
                            "Runtime Media operation fingerprint does not match");
                }
                return replaceable.accepted
                        ? new ReceiverQueue(data, 2, false,
                                ErrorCode.EMPTY)
                        : new ReceiverQueue(data, 3, true,
                                new ErrorCode("runtime.media.v1",
                                        "operationInFlight",
                                        "Runtime Media operation is still being accepted",
                                        true));
            }
            // Revisions only move forward within a session generation: with an owner at revision
            // 5, a request at revision 4 is rejected here.
            if (replaceable != null && info.generation < replaceable.presentationRevision) {
                return reject(data, "stalePresentationRevision",
                        "Runtime Media presentation revision is stale");
            }
            // A revision already claimed by a different operation is refused rather than
            // overwritten.
            if (replaceable != null
                    && info.generation == replaceable.presentationRevision
                    && !replaceable.operationId.equals(data.operationId)) {
                return reject(data, "presentationRevisionConflict",
                        "Runtime Media presentation revision belongs to another operation");
            }
            // Accepted bindings whose session has ended or moved to another receiver generation
            // can no longer be used, so they are released here.
            for (Iterator<MediaBinding> it = bindingsByOperation.values().iterator(); it.hasNext(); ) {
                MediaBinding old = it.next();
                if (old.accepted && checkSession(old.header, receiver.readSnapshot(old.sessionId)) != null) {
                    it.remove();
                    // The identity check leaves a newer owner under the same key in place.
                    if (bindingsByPresentation.get(old.generationKey) == old) {
                        bindingsByPresentation.remove(old.generationKey);
                    }
                    stale.add(old);
                }
            }
            // The cap is checked after eviction, so freed entries count toward the limit.
            if (!bindingsByOperation.containsKey(operationKey(data.businessSessionId, data.operationId))
                    && bindingsByOperation.size() >= 64) {
                return reject(data, "tooManyBindings", "Runtime Media binding limit reached");
            }
            // Only an owner with a lower revision is kept as the binding to supersede after
            // acceptance.
            if (replaceable != null
                    && replaceable.presentationRevision >= info.generation) {
                replaceable = null;
            }
            // Registered before the adapter is called, so a concurrent retry of the same operation
            // finds it and gets operationInFlight instead of a second apply.
            bindingsByOperation.put(binding.operationKey, binding);
            bindingsByPresentation.put(binding.generationKey, binding);
        }
        AndroidRuntimeMediaAdapter mediaAdapter =
                (AndroidRuntimeMediaAdapter) currentDelegate;
        // Cancels for evicted bindings go out before the new apply reaches the adapter, with no
        // lock held.
        for (MediaBinding old : stale) {
            mediaAdapter.cancel(cancelCommand(old.header, old, "superseded"));
        }
        ReceiverQueue response = mediaAdapter.handle(command);
        // Rolls back the registration: the new binding leaves both maps and the previous owner, if
        // any, is restored in the per-presentation map.
        if (!response.isBusy()) {
            forgetBinding(binding, replaceable);
            return response;
        }
        // Set under the lock because the retry checks read it there.
        synchronized (this) {
            binding.accepted = true;
        }
        // The previous owner is cancelled only after the new apply is accepted, so a failed apply
        // leaves it running; the per-presentation map already points at the new binding.
        if (replaceable != null) {
            mediaAdapter.cancel(cancelCommand(data, replaceable, "superseded"));
            synchronized (this) {
                bindingsByOperation.remove(replaceable.operationKey);
            }
        }
        return response;
    }

    /**
     * Filters runtime events down to render and playback events for a current binding, checking
     * the participant context first and then the JSON body echoed in participant.name.
     */
    @Override
    public void dispatchWithParticipant(Participant participant) {
        MediaBinding binding;
        synchronized (this) {
            // After close no events are forwarded.
            if (closed) return;
            binding = bindingsByOperation.get(operationKey(
                    participant.context.businessSessionId,
                    participant.context.operationId));
        }
        // Events from another receiver generation of the same operation are dropped.
        if (binding == null
                || !binding.header.businessSessionId.equals(participant.context.businessSessionId)
                || !binding.operationId.equals(participant.context.operationId)
                || binding.generation != participant.context.receiverGeneration) return;
        if ("runtime.media.render.v1".equals(participant.key)
                || "runtime.media.playback.v1".equals(participant.key)) {
            try {
                // Missing fields fall back to "" or 0, so any missing identity field fails the
                // comparison; playbackReceiverGeneration must be positive, mediaKind recognised
                // and uri non-blank.
                JSONObject node = new JSONObject(participant.name);
                if (!binding.sessionId.equals(
                        node.optString("businessSessionId", ""))
                        || !binding.operationId.equals(
                                node.optString("operationId", ""))
                        || !binding.presentationId.equals(
                                node.optString("presentationId", ""))
                        || binding.presentationRevision != node.optLong(
                                "presentationRevision", 0L)
                        || binding.generation != node.optLong(
                                "receiverGeneration", 0L)
                        || node.optLong(
                                "playbackReceiverGeneration", 0L) <= 0L
                        || !LegacyMediaUtils.isMediaKind(
                                node.optString("mediaKind", ""))
                        || node.optString("uri", "")
                                .trim().length() == 0) return;
                // A render event must carry an active status, and its enabled flag must equal
                // whether that status is settled: "receiverRendered" must arrive enabled, while an
                // active but unsettled status must arrive disabled. A playback event instead must
                // be disabled and carry a positive playbackMediaGeneration.
                if ("runtime.media.render.v1".equals(participant.key)) {
                    String status = node.optString("status", "");
                    if (!LegacyMediaUtils.isActiveReceiverState(status)) return;
                    // Only settled render statuses may be reported as enabled.
                    String trimmedStatus = (status == null ? "" : status).trim();
                    boolean settled = "receiverRendered".equals(trimmedStatus)
                            || "firstFrameConfirmed".equals(trimmedStatus)
                            || "renderFailed".equals(trimmedStatus)
                            || "stopped".equals(trimmedStatus)
                            || "disconnected".equals(trimmedStatus);
                    if (participant.isEnabled != settled) return;
                } else if (participant.isEnabled
                        || node.optLong("playbackMediaGeneration", 0L) <= 0L) return;
            } catch (JSONException error) {
                // Malformed JSON is dropped without any reply.
                return;
            }
        } else {
            return;
        }
        // Rechecked under the lock because the binding may have been superseded or forgotten since
        // the first lookup.
        synchronized (this) {
            if (bindingsByPresentation.get(binding.generationKey) != binding) return;
            if ("runtime.media.render.v1".equals(participant.key)) {
                // An enabled render event is relayed once per binding; disabled render events pass
                // without setting the flag.
                if (binding.rendered) return;
                if (participant.isEnabled) binding.rendered = true;
            }
        }
        // The sink is called with no lock held.
        sink.dispatchWithParticipant(participant);
    }

    /**
     * A one-time attachment that throws if the controller is closed, if given
     * MediaCapability.UNAVAILABLE, or if a delegate is already bound.
     */
    public void attachDelegate(AndroidRuntimeMediaAdapter adapter) {
        synchronized (this) {
            if (closed || adapter == MediaCapability.UNAVAILABLE) {
                throw new IllegalStateException("available Runtime Media delegate is required");
            }
            if (delegate != null) throw new IllegalStateException("Runtime Media delegate is already bound");
            delegate = adapter;
        }
    }

    public boolean hasDelegate() {
        synchronized (this) { return !closed && delegate != null; }
    }

    /**
     * Safe to call repeatedly, since only the first call does anything. State is copied and
     * cleared under the lock; each binding, accepted or not, is then cancelled with reason
     * "bindingClosed" before the adapter is closed. Exceptions from close are swallowed. With no
     * delegate the bindings are simply dropped.
     */
    @Override
    public void close() {
        AndroidRuntimeMediaAdapter current;
        ArrayList<MediaBinding> released;
        synchronized (this) {
            if (closed) return;
            closed = true;
            current = delegate;
            delegate = null;
            released = new ArrayList<>(bindingsByOperation.values());
            bindingsByOperation.clear();
            bindingsByPresentation.clear();
        }
        if (current != null) {
            for (MediaBinding binding : released) {
                current.cancel(cancelCommand(binding.header, binding, "bindingClosed"));
            }
            try { current.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Reads targetOperationId from the JSON text and forwards the stop command unchanged to the
     * given delegate. The target must still be registered under the request's session and receiver
     * generation; the binding itself stays in both maps.
     */
    public ReceiverQueue handleStop(RuntimeCommand command,
                                    MediaCapability currentDelegate) {
        RequestContext data = (RequestContext) command.data;
        final String operation;
        try {
            operation = new JSONObject((String) command.text)
                    .optString("targetOperationId", "")
                    .trim();
            if (operation.length() == 0) throw new IllegalArgumentException(
                    "targetOperationId must not be empty");
        } catch (JSONException | IllegalArgumentException error) {
            // Both unparseable JSON and an empty target end here as invalidPayload.
            return reject(data, "invalidPayload", safeMessage(error, "Runtime Media binding failed"));
        }
        BusinessSession session = receiver.readSnapshot(data.businessSessionId);
        ReceiverQueue failure = checkSession(data, session);
        if (failure != null) return failure;
        MediaBinding binding;
        synchronized (this) {
            binding = bindingsByOperation.get(operationKey(data.businessSessionId, operation));
        }
        return binding != null && binding.generation == data.receiverGeneration
                ? currentDelegate.handle(command)
                : reject(data, "bindingNotFound",
                        "Runtime Media stop target was not found for this generation");
    }

    /**
     * Returns null once closed, which handle answers as unavailable.
     */
    public synchronized MediaCapability currentDelegate() { return closed ? null : delegate; }

    /**
     * Each removal checks identity first, so a newer binding stored under the same key is not
     * disturbed. The previous owner is restored only if the failed binding still holds the slot.
     */
    public synchronized void forgetBinding(
            MediaBinding binding,
            MediaBinding replaceable) {
        if (bindingsByOperation.get(binding.operationKey) == binding) {
            bindingsByOperation.remove(binding.operationKey);
        }
        if (bindingsByPresentation.get(binding.generationKey) == binding) {
            if (replaceable == null) bindingsByPresentation.remove(binding.generationKey);
            else bindingsByPresentation.put(replaceable.generationKey, replaceable);
        }
    }

    /**
     * Returns null when the header may proceed. The checks run in order: missing session or state
     * 1 gives unavailable, then session id mismatch, generation mismatch and inactive session give
     * distinct rejections. The same check is reused to detect bindings whose sessions have moved
     * on.
     */
    public static ReceiverQueue checkSession(RequestContext header, BusinessSession session) {
        if (session == null || session.state == 1) {
            return ReceiverQueue.unavailable(header);
        }
        if (!header.businessSessionId.equals(session.sessionId)) {
            return reject(header, "crossSession", "Runtime Media BusinessSession does not match");
        }
        if (header.receiverGeneration != session.generation) {
            return reject(header, "staleReceiverGeneration", "Runtime Media receiver generation is stale");
        }
        if (!session.isActive()) return reject(header, "sessionNotActive", "Runtime Media BusinessSession is not active");
        return null;
    }

    /**
     * Every rejection uses status 3 with the ErrorCode flag false, unlike the operationInFlight
     * reply, which sets it true.
     */
    public static ReceiverQueue reject(RequestContext header, String code, String message) {
        return new ReceiverQueue(header, 3, true,
                new ErrorCode("runtime.media.v1", code, message, false));
    }

    /** Builds the command that cancels the given binding at the delegate. */
    public static PlaybackAdapter cancelCommand(RequestContext header, MediaBinding binding,
                                                String reason) {
        // The cancel runs in the binding's generation; for example, messageId "r7" cancelling
        // operation "op1" gives "r7-cancel-op1".
        return new PlaybackAdapter(
                new RequestContext(
                        binding.generation,
                        header.sequence,
                        header.messageId + "-cancel-" + binding.operationId,
                        "runtime.media.v1",
                        header.operationId,
                        binding.sessionId),
                binding.operationId,
                reason);
    }

    /**
     * The length prefix keeps keys distinct: session "a:b" with operation "c" gives "3:a:b:c",
     * while session "a" with operation "b:c" gives "1:a:b:c".
     */
    public static String operationKey(String sessionId, String operationId) {
        return sessionId.length() + ":" + sessionId + ":" + operationId;
    }

    /**
     * Same scheme, keyed by receiver generation: session "s1" at generation 4 gives "2:s1:4".
     */
    public static String generationKey(long generation, String sessionId) {
        return sessionId.length() + ":" + sessionId + ":" + generation;
    }

    /** Parses and validates the apply payload; throws IllegalArgumentException when it is invalid. */
    public static SessionInfo parseApplyPayload(
            RuntimeCommand command) {
        final JSONObject node;
        // Malformed JSON is rethrown as IllegalArgumentException so handle needs only one catch.
        try { node = new JSONObject((String) command.text); }
        catch (JSONException error) {
            throw new IllegalArgumentException("Runtime Media payload is invalid JSON", error);
        }
        // Absent fields default to "" or 0; only the fingerprint is checked here, and the
        // remaining fields are passed to validateRuntimeMediaRequest.
        String presentationId =
                node.optString("presentationId", "").trim();
        long presentationRevision =
                node.optLong("presentationRevision", 0L);
        String payloadFingerprint =
                node.optString("payloadFingerprint", "").trim();
        if (payloadFingerprint.length() == 0) {
            throw new IllegalArgumentException("Runtime Media binding identity is invalid");
        }
        // Metadata is passed on as its string form, or "" when absent.
        Object metadata = node.opt("metadata");
        LegacyMediaUtils.validateRuntimeMediaRequest(
                (RequestContext) command.data,
                presentationId,
                presentationRevision,
                node.optString("mediaKind", ""),
                node.optString("uri", ""),
                metadata == null ? "" : String.valueOf(metadata));
        // SessionInfo carries the revision, presentation id and fingerprint, which handle reads
        // back as generation, sessionId and startedAt.
        return new SessionInfo(presentationRevision, presentationId, payloadFingerprint);
    }

    /**
     * Falls back to the given text when the exception has no message or an empty one.
     */
    private static String safeMessage(Exception error, String fallback) {
        String message = error.getMessage();
        return message == null || message.length() == 0 ? fallback : message;
    }
}
