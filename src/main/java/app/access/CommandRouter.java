/*
 * Routes Controller commands on a receiver to runtime capabilities and publishes the resulting
 * facts; the same class also serves subtitle cue lookup, a settings picker dialog, legal consent
 * callbacks and legal document setup, casting its five untyped fields to whatever the chosen
 * constructor stored. A command enters handleCommand as JSON and has its deadlines rebased onto
 * the local clock. It is then authorized and sent to the access-link service, a surface-router
 * instance, the Party start path or a capability module. A second instance held in resolver runs
 * publishResult, which drains interaction facts from the InteractionEngine outbox and broadcasts
 * Play and Party public state over the LAN gateway. The surface-router instance keeps per session
 * and Controller fact sequence numbers in session and checks surface inputs, recoveries and
 * projections through resolveRoute before asking the display authority.
 */
package app.access;

import app.cache.net.ReceiverQueue;

import R.RuntimeCoreHandler;

import app.gateway.LanGateway;

import app.meta.AppInfo;

import app.legal.AppConfig;
import app.legal.Callback;
import app.legal.ConsentListener;
import app.legal.HandshakeRequest;
import app.legal.ProductSource;

import app.party.PartyRuntime;

import app.runtime.control.AudienceRoute;
import app.runtime.control.BusinessSession;
import app.runtime.control.CapabilityKind;
import app.runtime.control.CapabilityModule;
import app.runtime.control.CapabilityRegistry;
import app.runtime.control.ControllerAccess;
import app.runtime.control.CoreCapability;
import app.runtime.control.DisplayCapability;
import app.runtime.control.ErrorCode;
import app.runtime.control.InteractionCapability;
import app.runtime.control.MediaCapability;
import app.runtime.control.Participant;
import app.runtime.control.ParticipantRole;
import app.runtime.control.PartyCapability;
import app.runtime.control.PartyDefault;
import app.runtime.control.Permission;
import app.runtime.control.PlayCapability;
import app.runtime.control.PlayDefault;
import app.runtime.control.PresentationCapability;
import app.runtime.control.PublisherCapability;
import app.runtime.control.PublisherDefault;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;

import app.session.Attachment;
import app.session.InteractionEngine;
import app.session.PeerSession;
import app.session.SessionIndex;

import app.system.DismissHandler;

import app.queue.TaskQueue;

import analytics.AnalyticsListener2;

import app.update.CastSettingsController;
import app.update.ChoiceItem;
import app.update.EndAction;
import app.update.LegalAcceptanceStore;
import app.update.LegalManager;
import app.update.PanelFocusListener;
import app.update.PlayerActionRunnable;
import app.update.PlayerType;
import app.update.PublishMode;
import app.update.ReceiverUiUtils;
import app.update.Theme;
import app.subtitle.CueBuilder;
import app.subtitle.CueRecord;
import app.subtitle.DeleteTextSpan;
import app.subtitle.ReceiverSurface;
import app.subtitle.TtmlNode;
import app.subtitle.TtmlRegion;
import app.update.UpdateCheckTask;
import app.update.UpdateRequest;
import app.update.WithdrawClickListener;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.screenruntime.display.RuntimeSurfaceEngine;
import com.pelvilia.receiver.screenruntime.play.PlayRuntimeService;

import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Shared holder class: the meaning of the five fields depends on the constructor used
// (command routing, subtitle cues, settings picker dialog, legal consent dialog).
public final class CommandRouter implements ReceiverSurface, ConsentListener {
    /**
     * Capability and command identifiers compared against an envelope's capabilityId and name to
     * pick the surface and access-link paths; the surface capability id is also stamped on every
     * fact emitted by emitSurfaceFact.
     */
    private static final String SURFACE_CAPABILITY_ID = "runtime.surface.v1";
    private static final String SURFACE_INPUT_COMMAND = "runtime.surface.input.v1";
    private static final String SURFACE_RECOVER_COMMAND = "runtime.surface.recover.v1";
    private static final String ACCESS_CAPABILITY_ID = "runtime.accessLink.v1";
    private static final String ACCESS_CREATE_COMMAND = "runtime.accessLink.create.v1";
    private static final String ACCESS_LIST_COMMAND = "runtime.accessLink.list.v1";
    private static final String ACCESS_REVOKE_COMMAND = "runtime.accessLink.revoke.v1";
    /**
     * Field types change with the constructor. In the routing form, transport is a
     * CapabilityRegistry, resolver the publishing CommandRouter, authority the InteractionEngine,
     * registry the AccessLinkService and session the surface-router CommandRouter. The
     * surface-router form holds a LanGateway, DisplayHolder, RuntimeCoreHandler and a sequence
     * map. The subtitle form holds the TTML tree and a long[] of cue times.
     */
    public final Object transport;
    public final Object resolver;
    public final Object registry;
    /**
     * Only session is non-final, because showPickerDialog stores the dialog it creates here after
     * construction.
     */
    public Object session;
    public final Object authority;

    /**
     * Stores the five values unchanged, so the caller decides which role each plays, for example
     * the publishing form whose transport, resolver, registry, authority and session are used by
     * publishResult as LanGateway, PlayRuntimeService, PartyRuntime, InteractionEngine and
     * PartyProjectionPublisher.
     */
    public CommandRouter(Object transport, Object authority, Object resolver, Object registry, Object session) {
        this.transport = transport;
        this.authority = authority;
        this.resolver = resolver;
        this.registry = registry;
        this.session = session;
    }

    /**
     * Subtitle form only: authority is the ascending long[] built by the TTML constructor, so an
     * index outside 0 to countEntries() - 1 throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public long getValueAt(int index) {
        return ((long[]) authority)[index];
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown without
     * being wrapped or declared; the method never returns, and callers write throw before the call
     * only so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Number of distinct cue times collected from the TTML tree, which is the valid index range
     * for getValueAt.
     */
    @Override
    public int countEntries() {
        return ((long[]) authority).length;
    }

    /**
     * A search result at or past the array end means no cue time qualifies, reported as -1; for
     * times {1000, 2000} a result of 2 becomes -1.
     */
    @Override
    public int indexOfTime(long timeUs) {
        long[] timestamps = (long[]) authority;
        int index = app.castplayer.Util.binarySearchCeil(timestamps, timeUs, false);
        return index >= timestamps.length ? -1 : index;
    }

    /**
     * Outcome 3 is encoded as REJECTED by encodeResult; the result is terminal and its error is
     * marked non-retryable in the runtime.surface domain with the given code.
     */
    public static ReceiverQueue surfaceRejected(RequestContext identity, String code) {
        return new ReceiverQueue(identity, 3, true,
                new ErrorCode("runtime.surface", code, "Surface command was rejected", false));
    }

    /**
     * Same shape as surfaceRejected but in the runtime.accessLink domain, so Controllers can tell
     * access-link denials apart from surface denials.
     */
    public static ReceiverQueue accessLinkRejected(RequestContext identity, String code) {
        return new ReceiverQueue(identity, 3, true,
                new ErrorCode("runtime.accessLink", code, "Access Link control request was rejected", false));
    }

    // Moves deadlines carried inside known payloads from the sender's clock onto the local clock.
    public static void rebasePayloadDeadlines(String capabilityId, String commandName, JSONObject payload,
            long routedBaseMs, long localBaseMs) throws JSONException {
        // A zero routed base means no sender clock base was supplied, so payload timestamps are
        // left as sent.
        if (routedBaseMs == 0L) {
            return;
        }
        // Each branch overwrites exactly one field in place; if the expected field is missing,
        // getLong or getJSONObject throws JSONException, which handleCommand turns into a null
        // response.
        if ("runtime.interaction.v2".equals(capabilityId) && "runtime.interaction.input.v2".equals(commandName)) {
            payload.put("deadlineEpochMs", rebaseTimestamp(payload.getLong("deadlineEpochMs"), routedBaseMs, localBaseMs));
        } else if (SURFACE_CAPABILITY_ID.equals(capabilityId) && SURFACE_INPUT_COMMAND.equals(commandName)) {
            payload.put("deadlineEpochMs", rebaseTimestamp(payload.getLong("deadlineEpochMs"), routedBaseMs, localBaseMs));
        } else if (ACCESS_CAPABILITY_ID.equals(capabilityId) && ACCESS_CREATE_COMMAND.equals(commandName)) {
            // For access-link creation the expiry sits inside the nested descriptor object, not at
            // the payload's top level.
            JSONObject descriptor = payload.getJSONObject("descriptor");
            descriptor.put("expiresAtEpochMs",
                    rebaseTimestamp(descriptor.getLong("expiresAtEpochMs"), routedBaseMs, localBaseMs));
        }
    }

    /**
     * Passes the text between a fixed opening and closing marker to CastReceiverSupport.concat.
     */
    public static String formatLabel(String text) {
        return CastReceiverSupport.concat("<  ", text, "  >");
    }

    /**
     * Capacity 2 is the ACCEPTED outcome in encodeResult; only an accepted changeExperienceRole
     * command on the interaction capability counts, which publishResult uses to trigger a Party
     * projection refresh.
     */
    public static boolean isRoleChangeAccepted(RuntimeCommand command, ReceiverQueue result) {
        return result.capacity == 2
                && "runtime.interaction.v2".equals(((RequestContext) command.data).capabilityId)
                && "runtime.interaction.changeExperienceRole.v2".equals((String) command.value);
    }

    /**
     * Called from publishResult after an accepted interaction or surface input; it turns queued
     * interaction inputs into Play events, but only for sessions whose Play snapshot names the
     * family-party package.
     */
    public void publishInteractionInputs(String sessionId) throws JSONException {
        JSONObject payload = new JSONObject(((PartyRuntime) registry).playRuntime.snapshot(sessionId));
        // optString with an empty default means a snapshot without packageId also returns early,
        // leaving the inputs in the outbox.
        if (!"official.family-party.v1".equals(payload.optString("packageId", ""))) {
            return;
        }
        InteractionEngine interactions = (InteractionEngine) authority;
        List<Participant> inputs;
        // Draining happens under the engine's monitor, the same lock flushControllerFacts and
        // startOwnerHost take, so removal from the outbox never interleaves with those; the Play
        // and gateway calls below run after the lock is released.
        synchronized (interactions) {
            SessionIndex state = (SessionIndex) interactions.sessionStates.get(InteractionEngine.trimOrEmpty(sessionId));
            if (!interactions.closed && state != null && !state.outbox.isEmpty()) {
                // The list is sized to at most 64 because no more than 64 inputs are taken per
                // call.
                ArrayList<Participant> selected = new ArrayList<>(Math.min(64, state.outbox.size()));
                Iterator iterator = state.outbox.iterator();
                // Non-input facts are skipped and stay queued in order; with 100 inputs waiting,
                // 64 are removed now and 36 remain for a later call.
                while (iterator.hasNext() && selected.size() < 64) {
                    Participant fact = (Participant) iterator.next();
                    if ("runtime.interaction.input.v2".equals(fact.key)) {
                        selected.add(fact);
                        iterator.remove();
                    }
                }
                // A closed engine, an unknown session or an empty outbox all yield an empty list,
                // so the loop below does nothing.
                inputs = Collections.unmodifiableList(selected);
            } else {
                inputs = Collections.emptyList();
            }
        }
        for (Participant input : inputs) {
            JSONObject payload2 = new JSONObject(input.name);
            // The snapshot is re-read for each input so the sequence follows the event the
            // previous iteration fed to Play; with lastEventSequence 7 the next event gets 8, and
            // a missing value starts at 1.
            JSONObject state = new JSONObject(((PartyRuntime) registry).playRuntime.snapshot(sessionId));
            long sequence = state.optLong("lastEventSequence", 0L) + 1L;
            JSONObject event = new JSONObject()
                    .put("eventId", payload2.getString("eventId"))
                    .put("sequence", sequence)
                    .put("logicalTimeMs", state.getLong("logicalTimeMs"))
                    .put("kind", "INTERACTION")
                    .put("name", payload2.getString("key"))
                    .put("controllerId", payload2.getString("controllerId"))
                    .put("participantId", payload2.getString("participantId"));
            JSONObject fields = new JSONObject();
            String key = payload2.getString("key");
            // 46 is the character code of '.', so the field name is the key's last dotted segment:
            // "game.vote.choice" gives "choice", while a key with no dot or a trailing dot falls
            // back to "value".
            int separator = key.lastIndexOf(46);
            String fieldName = separator >= 0 && separator + 1 < key.length()
                    ? key.substring(separator + 1)
                    : "value";
            // The raw input payload is mapped to a typed Play value: Boolean to BOOLEAN, any
            // Number to INTEGER through longValue (2.7 becomes 2), String to STRING, and JSONArray
            // to STRING_LIST; anything else, such as a nested object, throws JSONException to the
            // caller.
            Object value4 = payload2.get("payload");
            JSONObject value3;
            if (value4 instanceof Boolean) {
                value3 = new JSONObject().put("type", "BOOLEAN").put("value", value4);
            } else if (value4 instanceof Number) {
                value3 = new JSONObject().put("type", "INTEGER").put("value", ((Number) value4).longValue());
            } else if (value4 instanceof String) {
                value3 = new JSONObject().put("type", "STRING").put("value", value4);
            } else if (value4 instanceof JSONArray) {
                JSONArray values = (JSONArray) value4;
                JSONArray strings = new JSONArray();
                for (int index = 0; index < values.length(); ++index) {
                    strings.put(values.getString(index));
                }
                value3 = new JSONObject().put("type", "STRING_LIST").put("value", strings);
            } else {
                throw new JSONException("Interaction input cannot be represented as a Play value");
            }
            // JSONObject.put returns the same object, so envelope is the event itself with its
            // fields map attached.
            JSONObject envelope = event.put("fields", fields.put(fieldName, value3));
            RequestContext identity = input.context;
            // The Play command keeps the input's receiver generation, message and operation ids
            // but replaces the sequence with the computed event sequence, the capability with
            // runtime.play.v1 and the deadline with 0.
            RuntimeCommand playCommand = new RuntimeCommand(new RequestContext(identity.receiverGeneration, sequence, identity.messageId, "runtime.play.v1", identity.operationId, sessionId),
                    "runtime.play.event.v1", 0L, envelope.toString());
            // Only when isBusy() is true for the Play result is the Party public state broadcast
            // and a projection refresh requested; otherwise the loop moves to the next input.
            if (!((PlayRuntimeService) resolver).handle(playCommand).isBusy()) continue;
            ((LanGateway) transport).broadcast(CommandRouter.encodeFact(new RequestContext(identity.receiverGeneration, sequence, identity.messageId, "runtime.party.v1", identity.operationId, sessionId),
                    "runtime.party.publicState.v1", false, ((PartyRuntime) registry).playRuntime.snapshot(sessionId)));
            ((PartyProjectionPublisher) session).requestUpdate(sessionId);
        }
    }

    /**
     * Grants a command only when its payload names the authenticated Controller in the field that
     * command uses: controllerId for interaction input, leaveController and the Party start, host
     * and terminate commands; actorControllerId for changeExperienceRole; actor.controllerId for
     * core execute. Every other command is refused, and an empty Controller id is always refused.
     */
    public static boolean isControllerAuthorized(RuntimeCommand command, String controllerId) throws JSONException {
        if (controllerId.length() == 0) {
            return false;
        }
        // command.text carries the payload JSON string; text that is not a JSON object throws
        // JSONException.
        JSONObject payload = new JSONObject((String) command.text);
        String capabilityId = ((RequestContext) command.data).capabilityId;
        if ("runtime.interaction.v2".equals(capabilityId)) {
            String commandName = (String) command.value;
            if ("runtime.interaction.input.v2".equals(commandName)
                    || "runtime.interaction.leaveController.v2".equals(commandName)) {
                return controllerId.equals(payload.optString("controllerId", ""));
            }
            if ("runtime.interaction.changeExperienceRole.v2".equals(commandName)) {
                return controllerId.equals(payload.optString("actorControllerId", ""));
            }
            return false;
        }
        if ("runtime.party.v1".equals(capabilityId)) {
            String commandName = (String) command.value;
            if ("runtime.party.start.v1".equals(commandName)
                    || "runtime.party.host.v1".equals(commandName)
                    || "runtime.party.terminate.v1".equals(commandName)) {
                return controllerId.equals(payload.optString("controllerId", ""));
            }
            return false;
        }
        // A missing actor object yields an empty id, which never matches because empty Controller
        // ids were already refused.
        return "runtime.core.v2".equals(capabilityId)
                && "runtime.core.execute.v2".equals((String) command.value)
                && controllerId.equals(payload.optJSONObject("actor") == null ? "" : payload.getJSONObject("actor").optString("controllerId", ""));
    }

    /*
     * Handles a Controller-originated command: authorizes it for the authenticated Controller,
     * routes it to its capability and publishes the resulting facts. Returns null for malformed commands.
     */
    public String handleCommand(String controllerId, String commandJson, long transportSessionGeneration, long timestampEpochMs) {
        ReceiverQueue result;
        RequestContext identity2;
        RuntimeCommand command;
        try {
            // The envelope must carry an identity object with all six fields, a name and a
            // deadlineEpochMs; payload is optional and defaults to an empty object. Any missing or
            // mistyped field throws and the method returns null.
            JSONObject envelope = new JSONObject(commandJson);
            JSONObject identity = envelope.getJSONObject("identity");
            identity2 = new RequestContext(identity.getLong("receiverGeneration"), identity.getLong("sequence"), identity.getString("messageId"), identity.getString("capabilityId"), identity.getString("operationId"), identity.getString("businessSessionId"));
            String sessionId = identity2.businessSessionId;
            String capabilityId = identity2.capabilityId;
            JSONObject payload = envelope.has("payload") ? envelope.getJSONObject("payload") : new JSONObject();
            // Payload deadlines are rebased before the payload is serialized into the command,
            // with the transport session generation as the sender's base and timestampEpochMs as
            // the local base; a timestamp not later than that base throws IllegalArgumentException
            // and the command yields null.
            CommandRouter.rebasePayloadDeadlines(identity2.capabilityId, envelope.getString("name"), payload, transportSessionGeneration, timestampEpochMs);
            String commandName = envelope.getString("name");
            // The envelope deadline goes through the same rebasing; a deadline of 0 stays 0.
            long deadlineEpochMs = CommandRouter.rebaseTimestamp(envelope.getLong("deadlineEpochMs"), transportSessionGeneration, timestampEpochMs);
            String payloadJson = payload.toString();
            command = new RuntimeCommand(identity2, commandName, deadlineEpochMs, payloadJson);
            // Access-link commands skip isControllerAuthorized and end handling entirely;
            // handleAccessLink checks the Controller, publishes and encodes on its own.
            if (ACCESS_CAPABILITY_ID.equals(capabilityId)) {
                return handleAccessLink(command, controllerId);
            }
            CommandRouter publisher = (CommandRouter) resolver;
            // Surface commands are checked inside the surface router through resolveRoute instead
            // of isControllerAuthorized, then published and encoded without a payload.
            if (SURFACE_CAPABILITY_ID.equals(capabilityId)) {
                result = ((CommandRouter) session).handleSurfaceCommand(controllerId, command, timestampEpochMs);
                publisher.publishResult(command, result);
                return CommandRouter.encodeResult(result, null);
            }
            // Authorization comes first, so an unauthorized Party start never reaches
            // startOwnerHost and no interaction state is changed for it.
            if (!CommandRouter.isControllerAuthorized(command, controllerId)) {
                result = new ReceiverQueue(identity2, 3, true, new ErrorCode("runtime.controller", "controllerCommandDenied", "Command is not authorized for the authenticated Controller", false));
            } else if ("runtime.party.v1".equals(capabilityId) && "runtime.party.start.v1".equals((String) command.value)) {
                result = startOwnerHost(command, payload);
            } else {
                result = dispatchByCapability(command);
            }
            // An accepted core END command revokes the session's access links and ends the
            // session's projections before publishResult runs, so the published facts follow the
            // cleanup.
            if (result.capacity == 2 && CommandRouter.isEndCommand(command, payload)) {
                try {
                    ((AccessLinkService) registry).revokeSession(sessionId);
                } catch (IllegalArgumentException | IllegalStateException persistenceFailure) {
                    // Session ended regardless of persistence failure
                }
                // A missing or differently typed core provider falls back to
                // CoreCapability.UNAVAILABLE, whose snapshot revision is then recorded in the end
                // status.
                CapabilityModule core = ((CapabilityRegistry) transport).findProvider(CapabilityKind.CORE);
                publisher.endSession((core instanceof CoreCapability ? (CoreCapability) core : CoreCapability.UNAVAILABLE).readSnapshot(sessionId).revision, sessionId);
            }
            publisher.publishResult(command, result);
            return CommandRouter.encodeResult(result, null);
        } catch (JSONException | IllegalArgumentException malformedCommand) {
            return null;
        }
    }

    // Attaches the Core Owner as Host of an Experience, then forwards the Party start when that succeeded.
    public ReceiverQueue startOwnerHost(RuntimeCommand command, JSONObject payload) throws JSONException {
        // The same identity is re-labelled with the interaction capability so rejections built by
        // InteractionEngine describe an interaction operation; they are wrapped back under the
        // Party identity before returning.
        RequestContext identity = (RequestContext) command.data;
        RequestContext interactionIdentity = new RequestContext(identity.receiverGeneration, identity.sequence, identity.messageId,
                "runtime.interaction.v2", identity.operationId, identity.businessSessionId);
        long deadlineEpochMs = command.timestampMs;
        String payloadJson = payload.toString();
        // A negative deadline throws IllegalArgumentException, which handleCommand turns into a
        // null response.
        if (deadlineEpochMs < 0L) {
            throw new IllegalArgumentException("deadlineEpochMs must be non-negative");
        }
        RequestContext.requireNonEmpty("runtime.interaction.attachTrustedOwnerHost.v2", "name");
        RuntimeCommand.normalizePayload(payloadJson);
        InteractionEngine interactions = (InteractionEngine) authority;
        // getString throws JSONException when any of the three ids is missing, which also ends in
        // a null response.
        String controllerId = payload.getString("controllerId");
        String participantId = payload.getString("participantId");
        String experienceId = payload.getString("experienceId");
        ReceiverQueue result;
        // All checks and the state change happen under the engine's monitor, so no other command
        // can attach or drain between validation and the puts.
        synchronized (interactions) {
            if (interactions.closed) {
                result = ReceiverQueue.unavailable(interactionIdentity);
            } else {
                // checkPreconditions returns null when the engine accepts the identity; any other
                // value is the rejection to report.
                result = interactions.checkPreconditions(interactionIdentity);
                if (result == null) {
                    // Ids are trimmed before matching ID_PATTERN, and the trimmed forms are the
                    // keys stored in the session state.
                    String controllerKey = InteractionEngine.trimOrEmpty(controllerId);
                    String participantKey = InteractionEngine.trimOrEmpty(participantId);
                    String experienceKey = InteractionEngine.trimOrEmpty(experienceId);
                    Pattern pattern = InteractionEngine.ID_PATTERN;
                    if (pattern.matcher(controllerKey).matches() && pattern.matcher(participantKey).matches()
                            && pattern.matcher(experienceKey).matches()) {
                        ControllerAccess access = interactions.businessSessions.readController(interactionIdentity.businessSessionId, controllerKey);
                        // The Controller must be active, have accessRole 1 and hold
                        // EXPERIENCE_CONTROL; otherwise the start is refused as not coming from
                        // the current Core Owner.
                        if (access.isActive() && access.accessRole == 1 && access.hasPermission(Permission.EXPERIENCE_CONTROL)) {
                            SessionIndex state = (SessionIndex) interactions.sessionStates.get(interactionIdentity.businessSessionId);
                            // A new state is only put into sessionStates after every check passes,
                            // so a rejected first attempt leaves no state behind.
                            boolean created = state == null;
                            if (created) {
                                state = new SessionIndex(interactionIdentity.receiverGeneration, interactionIdentity.businessSessionId);
                            }
                            // An existing state created under a different receiver generation is
                            // refused as stale rather than reused.
                            if (!created && state.epoch != interactionIdentity.receiverGeneration) {
                                result = InteractionEngine.rejection(interactionIdentity, 3, "staleReceiverGeneration",
                                        "Interaction state generation does not match");
                            } else {
                                PeerSession controller = (PeerSession) state.peers.get(controllerKey);
                                // A Controller already registered to a different participant
                                // cannot be re-bound here.
                                if (controller != null && !controller.routeId.equals(participantKey)) {
                                    result = InteractionEngine.rejection(interactionIdentity, 3, "controllerIdentityConflict",
                                            "Owner Controller belongs to another participant");
                                } else {
                                    // Bindings are keyed per Experience and Controller, so the
                                    // same Controller can hold bindings in other Experiences.
                                    String bindingKey = InteractionEngine.compositeKey(experienceKey, controllerKey);
                                    Attachment binding = (Attachment) state.channels.get(bindingKey);
                                    // Repeating the same start for the same participant as HOST is
                                    // accepted again without a new revision or fact; any other
                                    // existing binding is a conflict.
                                    if (binding != null) {
                                        if (binding.type.equals(participantKey) && binding.endpoint == ParticipantRole.HOST) {
                                            result = InteractionEngine.accepted(interactionIdentity);
                                        } else {
                                            result = InteractionEngine.rejection(interactionIdentity, 3, "experienceBindingConflict",
                                                    "Owner Controller already has a conflicting Experience binding");
                                        }
                                    } else if (controller == null && state.peers.size() >= 8
                                            || !state.pendingIds.contains(participantKey) && state.pendingIds.size() >= 64) {
                                        result = InteractionEngine.rejection(interactionIdentity, 3, "ownerHostCapacity",
                                                "Owner Host binding exceeds Interaction capacity");
                                    } else if (!InteractionEngine.hasFactCapacity(state)) {
                                        result = InteractionEngine.factQueueFullRejection(interactionIdentity);
                                    } else {
                                        if (controller == null) {
                                            controller = new PeerSession(controllerKey, participantKey);
                                        }
                                        Attachment attached = new Attachment(experienceKey, controllerKey, participantKey, ParticipantRole.HOST);
                                        // The Experience revision is bumped before the state
                                        // changes so the ATTACHED fact built afterwards carries
                                        // the new revision.
                                        InteractionEngine.incrementRevision(state, experienceKey);
                                        if (created) {
                                            interactions.sessionStates.put(state.owner, state);
                                        }
                                        state.peers.put(controllerKey, controller);
                                        state.channels.put(bindingKey, attached);
                                        state.pendingIds.add(participantKey);
                                        // The ATTACHED fact joins the outbox and is sent later by
                                        // flushControllerFacts; an encoding failure becomes
                                        // IllegalStateException.
                                        try {
                                            String fact = InteractionEngine.controllerEvent(state, controller, attached, "ATTACHED").toString();
                                            InteractionEngine.enqueueFact(state, new Participant(interactionIdentity, "runtime.interaction.controller.v2", false, fact));
                                        } catch (JSONException encodingFailure) {
                                            throw new IllegalStateException("Owner Host fact encoding failed", encodingFailure);
                                        }
                                        result = InteractionEngine.accepted(interactionIdentity);
                                    }
                                }
                            }
                        } else {
                            result = InteractionEngine.rejection(interactionIdentity, 3, "ownerHostAuthorizationDenied",
                                    "Current Core Owner is required to start an Experience");
                        }
                    } else {
                        result = InteractionEngine.rejection(interactionIdentity, 3, "invalidOwnerHost", "Owner Host identity is invalid");
                    }
                }
            }
        }
        // A result for which isBusy() is false is returned under the original Party identity with
        // the same outcome and error and marked terminal; otherwise the Party start command itself
        // is dispatched to its capability.
        if (!result.isBusy()) {
            return new ReceiverQueue(identity, result.capacity, true, (ErrorCode) result.queue);
        }
        return dispatchByCapability(command);
    }

    /**
     * Handles create, list and revoke requests for access links; the payload must name the
     * authenticated Controller, and the service's JSON response is returned as the result payload.
     */
    public String handleAccessLink(RuntimeCommand command, String controllerId) throws JSONException {
        JSONObject response;
        String commandName = (String) command.value;
        String payloadJson = (String) command.text;
        // Authorization compares the authenticated id with the payload's controllerId; a payload
        // without that field yields an empty string.
        boolean isAuthorized = controllerId.equals(new JSONObject(payloadJson).optString("controllerId", ""));
        boolean isCreate;
        ReceiverQueue result;
        RequestContext identity = (RequestContext) command.data;
        response = null;
        if (!isAuthorized) {
            result = CommandRouter.accessLinkRejected(identity, "controllerCommandDenied");
        }
        else {
            AccessLinkService service;
            String routedResponse;
            try {
                // Only the three access-link commands reach the service; any other name returns a
                // rejection at once without publishing.
                isCreate = ACCESS_CREATE_COMMAND.equals(commandName);
                service = (AccessLinkService) registry;
                if (isCreate) {
                    // Create
                    routedResponse = service.createAccessLinkForRoute(controllerId, payloadJson);
                } else {
                    boolean isList = ACCESS_LIST_COMMAND.equals(commandName);
                    if (isList) {
                        routedResponse = service.listAccessLinks(controllerId, payloadJson);
                    } else {
                        boolean isRevoke = ACCESS_REVOKE_COMMAND.equals(commandName);
                        if (isRevoke) {
                            routedResponse = service.revokeAccessLink(controllerId, payloadJson);
                        } else {
                            return CommandRouter.encodeResult(CommandRouter.accessLinkRejected(identity, "controllerCommandDenied"), null);
                        }
                    }
                }
                // The service response must parse as a JSON object; otherwise JSONException
                // propagates and handleCommand returns null.
                response = new JSONObject(routedResponse);
                result = new ReceiverQueue(identity, 2, true, ErrorCode.EMPTY);
            } catch (IllegalArgumentException | IllegalStateException controlRejected) {
                result = CommandRouter.accessLinkRejected(identity, "accessLinkControlDenied");
            }
        }
        ((CommandRouter) resolver).publishResult(command, result);
        return CommandRouter.encodeResult(result, response);
    }

    /**
     * Builds the response sent back to the Controller: the request identity, the outcome name, the
     * terminal flag, the error block and, when given, a payload. The error block is written even
     * for accepted results, which carry ErrorCode.EMPTY.
     */
    public static String encodeResult(ReceiverQueue result, JSONObject payload) {
        try {
            RequestContext context = (RequestContext) result.lock;
            JSONObject identity = new JSONObject()
                    .put("messageId", context.messageId)
                    .put("capabilityId", context.capabilityId)
                    .put("operationId", context.operationId)
                    .put("businessSessionId", context.businessSessionId)
                    .put("receiverGeneration", context.receiverGeneration)
                    .put("sequence", context.sequence);
            ErrorCode failure = (ErrorCode) result.queue;
            JSONObject error = new JSONObject()
                    .put("domain", failure.authority)
                    .put("code", failure.reason)
                    .put("message", failure.debugMessage)
                    .put("retryable", failure.retryable);
            JSONObject response = new JSONObject()
                    .put("identity", identity);
            String outcome;
            // Capacities 1 to 6 map to outcome names, for example 3 becomes REJECTED; any other
            // value throws NullPointerException, which is rethrown unchanged.
            switch (result.capacity) {
                case 1:
                    outcome = "UNAVAILABLE";
                    break;
                case 2:
                    outcome = "ACCEPTED";
                    break;
                case 3:
                    outcome = "REJECTED";
                    break;
                case 4:
                    outcome = "DEADLINE_EXPIRED";
                    break;
                case 5:
                    outcome = "CANCELLED";
                    break;
                case 6:
                    outcome = "FAILED";
                    break;
                default:
                    throw new NullPointerException();
            }
            response.put("outcome", outcome)
                    .put("terminal", result.released)
                    .put("error", error);
            if (payload != null) {
                response.put("payload", payload);
            }
            return response.toString();
        }
        catch (Throwable throwable) {
            // JSON failures from put are rethrown as they are, without wrapping, although
            // encodeResult declares no checked exceptions.
            throw CommandRouter.rethrowUnchecked(throwable);
        }
    }

    /**
     * Surface commands are recover or input; any other name is rejected as unsupported, and JSON
     * errors or stale-route exceptions from either path become a surfaceAuthorityDenied rejection.
     */
    public ReceiverQueue handleSurfaceCommand(String controllerId, RuntimeCommand command, long nowEpochMs) {
        RequestContext identity = (RequestContext) command.data;
        try {
            String string = (String) command.value;
            if (SURFACE_RECOVER_COMMAND.equals(string)) {
                return recoverSurface(command, controllerId);
            }
            if (SURFACE_INPUT_COMMAND.equals(string)) {
                return handleSurfaceInput(controllerId, command, nowEpochMs);
            }
            return surfaceRejected(identity, "unsupportedSurfaceCommand");
        }
        catch (JSONException | IllegalArgumentException | IllegalStateException invalidRequest) {
            return surfaceRejected(identity, "surfaceAuthorityDenied");
        }
    }

    public ReceiverQueue handleSurfaceInput(String controllerId, RuntimeCommand command, long nowEpochMs) throws JSONException {
        String routedInputJson = (String) command.text;
        JSONObject routedInput = new JSONObject(routedInputJson);
        // An empty expected audience skips the role check in resolveRoute, and an absent
        // participantId skips the participant check.
        RuntimeCommand route = resolveRoute(controllerId, routedInput.getString("businessSessionId"),
                routedInput.getLong("receiverGeneration"), routedInput.getString("experienceId"),
                routedInput.getLong("audienceBindingRevision"), "", routedInput.getString("subjectId"),
                routedInput.optString("participantId", ""));
        String declaredControllerId = routedInput.getString("controllerId");
        RequestContext identity = (RequestContext) command.data;
        // The declared Controller must be the authenticated one, and the resolved route's
        // timestampMs must equal the input's connectionGeneration, so input sent over an older
        // connection is refused.
        if (!controllerId.equals(declaredControllerId) || route.timestampMs != routedInput.getLong("connectionGeneration")) {
            return surfaceRejected(identity, "surfaceRouteMismatch");
        } else {
            // The display authority validates the raw input against the resolved route and the
            // current time and returns the interaction input to forward.
            JSONObject request = new JSONObject();
            request.put("operation", "VALIDATE_INPUT");
            request.put("route", route.toJson());
            request.put("input", routedInput);
            request.put("nowEpochMs", nowEpochMs);
            String authorityJson = ((DisplayHolder) resolver).display.routeAuthority(request.toString());
            JSONObject projectedInput = new JSONObject(authorityJson).optJSONObject("interactionInput");
            // Without an interactionInput object the display has no way to turn this surface input
            // into an interaction command.
            if (projectedInput == null) {
                return surfaceRejected(identity, "surfaceInputAdapterUnavailable");
            } else {
                // The forwarded command keeps the original ids and deadline but targets the
                // interaction capability; its outcome and error are re-wrapped under the surface
                // identity for the reply.
                RequestContext downstream = new RequestContext(identity.receiverGeneration, identity.sequence,
                        identity.messageId, "runtime.interaction.v2", identity.operationId,
                        identity.businessSessionId);
                RuntimeCommand downstreamCommand = new RuntimeCommand(downstream,
                        "runtime.interaction.input.v2", command.timestampMs, projectedInput.toString());
                ReceiverQueue interactionResult = ((InteractionEngine) authority).handle(downstreamCommand);
                return new ReceiverQueue(identity, interactionResult.capacity, interactionResult.released, (ErrorCode) interactionResult.queue);
            }
        }
    }

    // Publishes the facts that follow a routed command; any failure stops the remaining steps.
    public void publishResult(RuntimeCommand command, ReceiverQueue result) {
        RequestContext identity = (RequestContext) command.data;
        String sessionId = identity.businessSessionId;
        String capabilityId;
        try {
            capabilityId = identity.capabilityId;
            // Controller, schema and feedback facts are flushed after every routed command,
            // accepted or not; a runtime failure here skips all later publishing.
            flushControllerFacts(sessionId);
        } catch (RuntimeException publicationUnavailable) {
            return;
        }
        String commandName = (String) command.value;
        int outcome = result.capacity;
        boolean roleChanged;
        try {
            // Accepted interaction inputs, whether sent directly or through a surface, also feed
            // queued inputs to the Play runtime.
            if (outcome == 2 && ("runtime.interaction.v2".equals(capabilityId) && "runtime.interaction.input.v2".equals(commandName)
                    || SURFACE_CAPABILITY_ID.equals(capabilityId) && SURFACE_INPUT_COMMAND.equals(commandName))) {
                publishInteractionInputs(sessionId);
            }
            roleChanged = CommandRouter.isRoleChangeAccepted(command, result);
        } catch (JSONException | RuntimeException projectionUnavailable) {
            return;
        }
        PartyProjectionPublisher partyProjectionPublisher = (PartyProjectionPublisher) session;
        try {
            // An accepted role change alters who is HOST or PLAYER, so the Party projection is
            // asked to refresh.
            if (roleChanged) {
                partyProjectionPublisher.requestUpdate(sessionId);
            }
        }
        catch (RuntimeException partyProjectionUpdateUnavailable) {
            return;
        }
        try {
            // Accepted Play and Party commands broadcast the new public state; the fact is marked
            // terminal only for the matching terminate command.
            if ("runtime.play.v1".equals(capabilityId) && outcome == 2) {
                ((LanGateway) transport).broadcast(CommandRouter.encodeFact(identity, "runtime.play.publicState.v1",
                        "runtime.play.terminate.v1".equals(commandName), ((PlayRuntimeService) resolver).hostView(sessionId)));
            } else if ("runtime.party.v1".equals(capabilityId) && outcome == 2) {
                ((LanGateway) transport).broadcast(CommandRouter.encodeFact(identity, "runtime.party.publicState.v1",
                        "runtime.party.terminate.v1".equals(commandName), ((PartyRuntime) registry).playRuntime.snapshot(sessionId)));
                
                // Update party projection
                partyProjectionPublisher.requestUpdate(sessionId);
            }
        }
        catch (RuntimeException visibleProjectionUnavailable) {
            // Projection unavailable
        }
    }

    /**
     * Ends projection state for one business session: clears the publisher's pending session when
     * it still names this id, drops the surface sequence counters and display projections for it,
     * and records a status JSON with the given revision. Runs under the publisher's monitor, and
     * an empty or null id does nothing.
     */
    public void endSession(long coreSessionId, String videoId) {
        PartyProjectionPublisher partyProjectionPublisher = (PartyProjectionPublisher) session;
        synchronized (partyProjectionPublisher) {
            if (videoId == null || videoId.length() == 0) {
                return;
            }
            // Clear the pending session only while it still names this session
            clear:
            while (true) {
                // The outer loop re-reads the pending id whenever a compare-and-set loses to a
                // change; it stops once the pending id no longer names this session or the clear
                // succeeds.
                String expected = partyProjectionPublisher.pendingSessionId.get();
                if (!videoId.equals(expected)) {
                    break;
                }
                AtomicReference ref = partyProjectionPublisher.pendingSessionId;
                do {
                    if (ref.compareAndSet(expected, null)) {
                        break clear;
                    }
                } while (ref.get() == expected);
            }
            // Removes this session's per-Controller sequence counters so a later session with the
            // same id starts at sequence 1 again.
            partyProjectionPublisher.controllerRouter.removeSessionEntries(videoId);
            JSONObject status = new JSONObject();
            try {
                status.put("businessSessionId", videoId);
                status.put("coreRevision", coreSessionId);
                // The display reports how many projections it removed, and that count is recorded
                // in the status.
                status.put("removedProjectionCount", partyProjectionPublisher.projectionService.display.removeSession(videoId));
                status.put("status", "SESSION_ENDED");
            }
            catch (JSONException | IllegalArgumentException | IllegalStateException failure) {
                // A cleanup failure is recorded with its exception type and a truncated message;
                // if even that cannot be written, the status becomes an empty JSON object.
                try {
                    status.put("status", "SESSION_END_CLEANUP_FAILED");
                    status.put("errorType", failure.getClass().getSimpleName());
                    status.put("message", PartyProjectionPublisher.truncateMessage(failure.getMessage()));
                }
                catch (JSONException ignored) {
                    status = new JSONObject();
                }
            }
            partyProjectionPublisher.statusJson = status.toString();
        }
    }

    /**
     * Replays the display's current projection to a Controller: the cursor must name an audience
     * whose role matches the binding, the display authority answers a RECOVER request, and the
     * projection is sent as a recovery snapshot fact.
     */
    public ReceiverQueue recoverSurface(RuntimeCommand command, String controllerId) throws JSONException {
        JSONObject cursor = new JSONObject((String) command.text);
        RuntimeCommand route = resolveRoute(controllerId, cursor.getString("businessSessionId"),
                cursor.getLong("receiverGeneration"), cursor.getString("experienceId"),
                cursor.getLong("audienceBindingRevision"), cursor.getString("audience"),
                cursor.optString("subjectId", ""), "");
        JSONObject request = new JSONObject();
        request.put("operation", "RECOVER");
        request.put("route", route.toJson());
        request.put("cursor", cursor);
        String authorityJson = ((DisplayHolder) resolver).display.routeAuthority(request.toString());
        // getJSONObject throws when the authority returns no projection, which
        // handleSurfaceCommand reports as surfaceAuthorityDenied.
        JSONObject projection = new JSONObject(authorityJson).getJSONObject("projection");
        RequestContext identity = (RequestContext) command.data;
        // A false return means the Controller's fact stream could not be tracked or accepted,
        // reported as a backlog rejection.
        if (!emitSurfaceFact(controllerId, "runtime.surface.recoverySnapshot.v1", projection)) {
            return surfaceRejected(identity, "surfaceRouteBacklog");
        }
        return new ReceiverQueue(identity, 2, true, ErrorCode.EMPTY);
    }

    /**
     * Confirms that a Controller's surface route is current and builds the route from its access
     * record, its audience binding and a participant id. Any stale value throws
     * IllegalArgumentException, which callers map to a rejection.
     */
    public RuntimeCommand resolveRoute(String controllerId, String businessSessionId, long receiverGeneration,
            String experienceId, long audienceBindingRevision, String expectedAudience, String expectedSubjectId,
            String expectedParticipantId) {
        RuntimeCoreHandler core = (RuntimeCoreHandler) registry;
        BusinessSession session = core.readSnapshot(businessSessionId);
        ControllerAccess access = core.readController(businessSessionId, controllerId);
        AudienceRoute audience = ((InteractionEngine) authority).findBinding(businessSessionId, experienceId, controllerId);
        // Every field must match at once; for example an access record at coreRevision 5 against a
        // session at revision 6, or a binding revision of 0, makes the route stale.
        boolean fresh = session.isActive()
                && session.generation == receiverGeneration
                && access.isActive()
                && access.coreRevision == session.revision
                && controllerId.equals(access.controllerId)
                && expectedSubjectId.equals(access.subjectId)
                && audience.audienceBindingRevision > 0L
                && controllerId.equals(audience.controllerId)
                && audience.audienceBindingRevision == audienceBindingRevision
                && audience.connectionGeneration > 0L;
        if (!fresh) {
            throw new IllegalArgumentException("Surface route authority is stale");
        }
        // An empty expected participant skips this check.
        if (expectedParticipantId.length() > 0 && !audience.participantId.equals(expectedParticipantId)) {
            throw new IllegalArgumentException("Surface participant route is stale");
        }
        // An empty or unrecognised expected audience imposes no role check; HOST, PLAYER and
        // AUDIENCE must match the binding's role.
        if ("HOST".equals(expectedAudience) && audience.role != ParticipantRole.HOST
                || "PLAYER".equals(expectedAudience) && audience.role != ParticipantRole.PLAYER
                || "AUDIENCE".equals(expectedAudience) && audience.role != ParticipantRole.AUDIENCE) {
            throw new IllegalArgumentException("Surface audience route is stale");
        }
        // PLAYER and AUDIENCE routes take the binding's participant; other non-empty audiences,
        // such as HOST, get an empty participant; with no audience the caller's expected
        // participant is used.
        String participantId = "PLAYER".equals(expectedAudience) || "AUDIENCE".equals(expectedAudience)
                ? audience.participantId
                : expectedAudience.length() > 0 ? "" : expectedParticipantId;
        return new RuntimeCommand(access, audience, participantId);
    }

    /**
     * Compares the authority block sent with a projection against the resolved route, whose data
     * holds the ControllerAccess and whose text holds the AudienceRoute. An empty role or missing
     * permission list skips that part; each listed permission must still be effective, and an
     * unknown permission name also throws IllegalArgumentException from valueOf.
     */
    public static void checkSurfaceAuthority(RuntimeCommand command, JSONObject authority) throws JSONException {
        String expectedRole = authority.optString("experienceRole", "");
        if (expectedRole.length() > 0 && !expectedRole.equals(((AudienceRoute) command.text).role.name())) {
            throw new IllegalArgumentException("Surface Experience role is stale");
        }
        JSONArray permissions = authority.optJSONArray("effectivePermissions");
        if (permissions == null) {
            return;
        }
        ControllerAccess access = (ControllerAccess) command.data;
        for (int index = 0; index < permissions.length(); ++index) {
            if (!access.effectivePermissions.contains(Permission.valueOf(permissions.getString(index)))) {
                throw new IllegalArgumentException("Surface permission is stale");
            }
        }
    }

    // Sends a surface fact to one Controller; at most 8 session/Controller streams are tracked.
    public synchronized boolean emitSurfaceFact(String controllerId, String name, JSONObject payload) throws JSONException {
        // The key joins session id and Controller id with a newline, the prefix
        // removeSessionEntries matches on.
        String key = payload.getJSONObject("identity").getString("businessSessionId") + "\n" + controllerId;
        // Sequences start at 1 and rise by one per fact for each key; the third fact to one
        // Controller in one session carries sequence 3.
        long nextSequence = ((LinkedHashMap<String, Long>) session).containsKey(key) ? ((LinkedHashMap<String, Long>) session).get(key) + 1L : 1L;
        // A key not yet tracked is refused once 8 keys exist, and nothing is sent.
        if (!((LinkedHashMap<String, Long>) session).containsKey(key) && ((LinkedHashMap<String, Long>) session).size() >= 8) {
            return false;
        }
        ((LinkedHashMap<String, Long>) session).put(key, nextSequence);
        JSONObject identity = payload.getJSONObject("identity");
        // Each fact gets fresh random message and operation ids but reuses the projection's
        // session id and receiver generation.
        JSONObject envelope = new JSONObject()
                .put("identity", new JSONObject()
                        .put("messageId", UUID.randomUUID().toString())
                        .put("capabilityId", SURFACE_CAPABILITY_ID)
                        .put("operationId", UUID.randomUUID().toString())
                        .put("businessSessionId", identity.getString("businessSessionId"))
                        .put("receiverGeneration", identity.getLong("receiverGeneration"))
                        .put("sequence", nextSequence))
                .put("name", name)
                .put("terminal", false)
                .put("payload", payload);
        return ((LanGateway) transport).offer(controllerId, envelope.toString());
    }

    // Moves a timestamp from the sender's clock base onto the local clock base.
    public static long rebaseTimestamp(long timestampMs, long routedBaseMs, long localBaseMs) {
        // Zero on either side is passed through; otherwise the value moves by its offset, so with
        // a routed base of 10000, a timestamp of 12500 and a local base of 1700000 the result is
        // 1702500.
        if (routedBaseMs == 0L || timestampMs == 0L) {
            return timestampMs;
        }
        // A timestamp at or before the sender's base has no valid offset and is refused.
        if (timestampMs <= routedBaseMs) {
            throw new IllegalArgumentException("Runtime routed timestamp is invalid");
        }
        long relativeMs = timestampMs - routedBaseMs;
        // Refuses offsets that would overflow long when added to the local base.
        if (localBaseMs > Long.MAX_VALUE - relativeMs) {
            throw new IllegalArgumentException("Runtime routed timestamp overflows");
        }
        return localBaseMs + relativeMs;
    }

    /**
     * Drains up to 64 controller, schema and feedback facts from a session's outbox under the
     * engine's lock and sends them after releasing it: feedback goes to the one Controller named
     * in its payload, the others are broadcast. Interaction input facts are skipped and stay
     * queued for publishInteractionInputs.
     */
    public void flushControllerFacts(String sessionId) {
        InteractionEngine interactions = (InteractionEngine) authority;
        List<Participant> drained;
        synchronized (interactions) {
            SessionIndex state = (SessionIndex) interactions.sessionStates.get(InteractionEngine.trimOrEmpty(sessionId));
            if (!interactions.closed && state != null && !state.outbox.isEmpty()) {
                ArrayList<Participant> selected = new ArrayList<>(Math.min(64, state.outbox.size()));
                Iterator iterator = state.outbox.iterator();
                while (iterator.hasNext() && selected.size() < 64) {
                    Participant fact = (Participant) iterator.next();
                    if (!"runtime.interaction.controller.v2".equals(fact.key)
                            && !"runtime.interaction.schema.v2".equals(fact.key)
                            && !"runtime.interaction.feedback.v2".equals(fact.key)) {
                        continue;
                    }
                    selected.add(fact);
                    iterator.remove();
                }
                drained = Collections.unmodifiableList(selected);
            } else {
                drained = Collections.emptyList();
            }
        }
        for (Participant fact : drained) {
            String encodedFact = CommandRouter.encodeFact(fact.context, fact.key, fact.isEnabled, fact.name);
            // Feedback whose payload cannot be parsed or names no Controller is dropped, since it
            // has already been removed from the outbox.
            if ("runtime.interaction.feedback.v2".equals(fact.key)) {
                String targetControllerId = "";
                try {
                    targetControllerId = new JSONObject(fact.name).optString("controllerId", "");
                }
                catch (JSONException ignored) {
                    // Ignore parse errors
                }
                if (targetControllerId.length() > 0) {
                    ((LanGateway) transport).offer(targetControllerId, encodedFact);
                }
                continue;
            }
            if ("runtime.interaction.controller.v2".equals(fact.key)
                    || "runtime.interaction.schema.v2".equals(fact.key)) {
                ((LanGateway) transport).broadcast(encodedFact);
            }
        }
    }

    /**
     * Wraps a payload JSON string in the fact envelope used for broadcasts and offers. A payload
     * that parses to a plain value, such as 42, is replaced by an empty object, and unparseable
     * text becomes IllegalArgumentException.
     */
    public static String encodeFact(RequestContext identity, String name, boolean terminal, String payloadJson) {
        try {
            JSONObject identityJson = new JSONObject()
                    .put("messageId", identity.messageId)
                    .put("capabilityId", identity.capabilityId)
                    .put("operationId", identity.operationId)
                    .put("businessSessionId", identity.businessSessionId)
                    .put("receiverGeneration", identity.receiverGeneration)
                    .put("sequence", identity.sequence);
            Object payloadValue = new JSONTokener(payloadJson).nextValue();
            if (!(payloadValue instanceof JSONObject) && !(payloadValue instanceof JSONArray)) {
                payloadValue = new JSONObject();
            }
            return new JSONObject()
                    .put("identity", identityJson)
                    .put("name", name)
                    .put("terminal", terminal)
                    .put("payload", payloadValue)
                    .toString();
        }
        catch (JSONException impossible) {
            throw new IllegalArgumentException("Runtime fact JSON is invalid", impossible);
        }
    }

    /**
     * Drops every sequence counter for one session; matching includes the newline, so ending "abc"
     * leaves keys for "abcd" untouched. Shares the instance lock with emitSurfaceFact.
     */
    public synchronized void removeSessionEntries(String videoId) {
        if (videoId == null || videoId.length() == 0) {
            return;
        }
        String prefix = videoId + '\n';
        Iterator<String> iterator = ((LinkedHashMap<String, Long>) session).keySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith(prefix)) {
                iterator.remove();
            }
        }
    }

    /**
     * Maps the capability id to a provider kind and hands the command to that provider. A missing
     * or differently typed provider falls back to an UNAVAILABLE module or a Default instance, and
     * an unknown capability id returns an unavailable result without calling any module.
     */
    public ReceiverQueue dispatchByCapability(RuntimeCommand command) {
        RequestContext identity = (RequestContext) command.data;
        String capabilityId = identity.capabilityId;
        CapabilityRegistry capabilities = (CapabilityRegistry) transport;
        CapabilityModule module;
        if ("runtime.core.v2".equals(capabilityId)) {
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.CORE);
            module = provider instanceof CoreCapability ? (CoreCapability) provider : CoreCapability.UNAVAILABLE;
        } else if ("runtime.media.v1".equals(capabilityId)) {
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.MEDIA);
            module = provider instanceof MediaCapability ? (MediaCapability) provider : MediaCapability.UNAVAILABLE;
        } else if ("runtime.presentation.v1".equals(capabilityId)) {
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.PRESENTATION);
            module = provider instanceof PresentationCapability ? (PresentationCapability) provider : PresentationCapability.UNAVAILABLE;
        } else if ("runtime.interaction.v2".equals(capabilityId)) {
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.INTERACTION);
            module = provider instanceof InteractionCapability ? (InteractionCapability) provider : InteractionCapability.UNAVAILABLE;
        } else if ("runtime.play.v1".equals(capabilityId)) {
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.PLAY);
            module = provider instanceof PlayCapability ? (PlayCapability) provider : PlayDefault.INSTANCE;
        } else if ("runtime.party.v1".equals(capabilityId)) {
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.PARTY);
            module = provider instanceof PartyCapability ? (PartyCapability) provider : PartyDefault.INSTANCE;
        } else if ("runtime.display.v1".equals(capabilityId)) {
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.DISPLAY);
            module = provider instanceof DisplayCapability ? (DisplayCapability) provider : DisplayCapability.UNAVAILABLE;
        } else {
            if (!"runtime.publisher.v1".equals(capabilityId)) {
                return ReceiverQueue.unavailable(identity);
            }
            CapabilityModule provider = capabilities.findProvider(CapabilityKind.PUBLISHER);
            module = provider instanceof PublisherCapability ? (PublisherCapability) provider : PublisherDefault.INSTANCE;
        }
        return module.handle(command);
    }

    /**
     * Matches a core execute command whose payload command object has type END; handleCommand uses
     * it only after the result is accepted.
     */
    public static boolean isEndCommand(RuntimeCommand command, JSONObject payload) {
        return "runtime.core.v2".equals(((RequestContext) command.data).capabilityId)
                && "runtime.core.execute.v2".equals((String) command.value)
                && payload.optJSONObject("command") != null
                && "END".equals(payload.optJSONObject("command").optString("type", ""));
    }

    /**
     * Publishes a display projection to one Controller: the route is resolved from the
     * projection's identity and the authority block, checked, sent to the display authority as a
     * PUBLISH request and emitted as a projection fact. A DUPLICATE outcome counts as success
     * without emitting; any validation or JSON failure returns false.
     */
    public boolean publishSurfaceProjection(String controllerId, String envelopeJson) {
        try {
            JSONObject envelope = new JSONObject(envelopeJson);
            JSONObject projectionJson = envelope.getJSONObject("projection");
            JSONObject identity = projectionJson.getJSONObject("identity");
            JSONObject authority = envelope.getJSONObject("authority");
            RuntimeCommand route = resolveRoute(controllerId, identity.getString("businessSessionId"),
                    identity.getLong("receiverGeneration"), identity.getString("experienceId"),
                    identity.getLong("audienceBindingRevision"), projectionJson.getString("audience"),
                    authority.optString("subjectId", ""), authority.optString("participantId", ""));
            CommandRouter.checkSurfaceAuthority(route, authority);
            // The request is a parsed copy of the envelope so adding operation and route does not
            // change the parsed envelope.
            JSONObject request = new JSONObject(envelope.toString());
            request.put("operation", "PUBLISH");
            request.put("route", route.toJson());
            JSONObject result = new JSONObject(((DisplayHolder) resolver).display.routeAuthority(request.toString()));
            if ("DUPLICATE".equals(result.optString("outcome", ""))) {
                return true;
            }
            return emitSurfaceFact(controllerId, "runtime.surface.projection.v1", result.getJSONObject("projection"));
        }
        catch (JSONException | IllegalArgumentException | IllegalStateException rejected) {
            return false;
        }
    }

    public CommandRouter(CapabilityRegistry capabilities, CommandRouter publisher, InteractionEngine interactions,
            AccessLinkService accessLinks, CommandRouter surfaceRouter) {
        // Only surfaceRouter is checked for null; the other collaborators are stored as given.
        if (surfaceRouter == null) {
            throw new IllegalArgumentException("catalog and facts must not be null");
        }
        this.transport = capabilities;
        this.resolver = publisher;
        this.authority = interactions;
        this.registry = accessLinks;
        this.session = surfaceRouter;
    }

    /**
     * Builds a subtitle source: the TTML tree collects its cue times into a TreeSet, which sorts
     * them ascending and drops duplicates, and they are copied into a long[] for binary search.
     * map2 is used as the region style map by getCuesAt, map3 as encoded images keyed by the
     * records' second value, and map is kept read-only.
     */
    public CommandRouter(TtmlNode root, HashMap map, HashMap map2, HashMap map3) {
        this.transport = root;
        this.registry = map2;
        this.session = map3;
        this.resolver = Collections.unmodifiableMap(map);
        TreeSet treeSet = new TreeSet<>();
        int index = 0;
        root.d(treeSet, false);
        long[] timestamps = new long[treeSet.size()];
        Iterator iterator = treeSet.iterator();
        while (iterator.hasNext()) {
            timestamps[index++] = (Long) iterator.next();
        }
        this.authority = timestamps;
    }

    /**
     * Surface-router form: session starts as an empty ordered map of per session and Controller
     * fact sequences, used by emitSurfaceFact and removeSessionEntries.
     */
    public CommandRouter(RuntimeSurfaceEngine display, LanGateway gateway, RuntimeCoreHandler core, InteractionEngine interactions) {
        DisplayHolder holder = new DisplayHolder(display);
        this.session = new LinkedHashMap<>();
        this.resolver = holder;
        this.transport = gateway;
        this.registry = core;
        this.authority = interactions;
    }

    /**
     * Builds the cues shown at one position: first an image cue for each bitmap record whose image
     * is present, then one text cue per region builder after whitespace clean-up. The region style
     * for each is looked up in the style map by the record's first value or the builder's key.
     */
    @Override
    public List getCuesAt(long positionUs) {
        TtmlNode source = (TtmlNode) this.transport;
        ArrayList bitmapRecords = new ArrayList<>();
        source.g(positionUs, source.h, bitmapRecords);
        TreeMap builders = new TreeMap<>();
        source.i(positionUs, false, source.h, builders);
        HashMap styles = (HashMap) this.registry;
        source.h(positionUs, (Map) this.resolver, styles, source.h, builders);
        ArrayList cues = new ArrayList<>();
        for (Pair bitmapRecord : (ArrayList<Pair>) bitmapRecords) {
            String encoded = (String) ((HashMap) this.session).get(bitmapRecord.second);
            // Records whose image is not in the map produce no cue instead of failing.
            if (encoded == null) {
                continue;
            }
            // Flag 0 is Base64.DEFAULT; the decoded bytes are passed straight to BitmapFactory.
            byte[] bitmapBytes = Base64.decode(encoded, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            TtmlRegion style = (TtmlRegion) styles.get(bitmapRecord.first);
            cues.add(new CueRecord(null, null, null, bitmap, style.c, 0, style.e, style.b, 0, Integer.MIN_VALUE, -3.4028235E38F,
                    style.f, style.g, false, -16777216, style.j, 0.0F));
        }
        for (Map.Entry entry : (Set<Map.Entry>) builders.entrySet()) {
            TtmlRegion style = (TtmlRegion) styles.get(entry.getKey());
            CueBuilder builder = (CueBuilder) entry.getValue();
            CharSequence text = builder.a;
            SpannableStringBuilder ssb = (SpannableStringBuilder) text;
            // Text covered by DeleteTextSpan spans is removed before the whitespace is normalized.
            for (DeleteTextSpan span : ssb.getSpans(0, ssb.length(), DeleteTextSpan.class)) {
                ssb.replace(ssb.getSpanStart(span), ssb.getSpanEnd(span), "");
            }
            // Collapse runs of spaces into a single space
            for (int k = 0; k < ssb.length(); k++) {
                if (ssb.charAt(k) == ' ') {
                    int runStart = k + 1;
                    int runEnd = runStart;
                    while (runEnd < ssb.length() && ssb.charAt(runEnd) == ' ') {
                        runEnd++;
                    }
                    int extra = runEnd - runStart;
                    if (extra > 0) {
                        ssb.delete(k, k + extra);
                    }
                }
            }
            // The trims that follow remove a leading space, spaces after line breaks, a trailing
            // space, spaces before line breaks and a final line break; "Hi \n there\n" ends as
            // "Hi\nthere".
            if (ssb.length() > 0 && ssb.charAt(0) == ' ') {
                ssb.delete(0, 1);
            }
            for (int k = 0; k < ssb.length() - 1; k++) {
                if (ssb.charAt(k) == '\n' && ssb.charAt(k + 1) == ' ') {
                    ssb.delete(k + 1, k + 2);
                }
            }
            if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) == ' ') {
                ssb.delete(ssb.length() - 1, ssb.length());
            }
            for (int k = 0; k < ssb.length() - 1; k++) {
                if (ssb.charAt(k) == ' ' && ssb.charAt(k + 1) == '\n') {
                    ssb.delete(k, k + 1);
                }
            }
            if (ssb.length() > 0 && ssb.charAt(ssb.length() - 1) == '\n') {
                ssb.delete(ssb.length() - 1, ssb.length());
            }
            // The region style values are copied onto the builder before the cue is built.
            builder.e = style.c;
            builder.f = style.d;
            builder.g = style.e;
            builder.h = style.b;
            builder.l = style.f;
            builder.k = style.i;
            builder.j = style.h;
            builder.p = style.j;
            cues.add(builder.a());
        }
        return cues;
    }

    /**
     * Settings-dialog form: session stays null until showPickerDialog stores the dialog it opens.
     */
    public CommandRouter(MainActivity update, LegalAcceptanceStore interval, TaskQueue controller, CastSettingsController log) {
        this.transport = update;
        this.authority = interval;
        this.resolver = log;
        this.registry = controller;
    }

    /**
     * Shows a modal list with one focusable row per option. update.kind picks how options are
     * read: 17 as EndAction, 18 as PublishMode, anything else as PlayerType, and the same value
     * picks each row's description. The current option gets a check-mark prefix, selected styling
     * and initial focus; clicks go to WithdrawClickListener with the choice callback, option and
     * dialog.
     */
    public void showPickerDialog(String settings, Object[] legal, Enum current, AnalyticsListener2 update, ChoiceItem interval) {
        Context context = (MainActivity) this.transport;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        CastSettingsController log = (CastSettingsController) this.resolver;
        // The width is 86% of the screen, for example 1651 px on a 1920 px screen, clamped between
        // dp(420) and dp(600).
        int dialogWidth = Math.min(log.dp(600), Math.max(log.dp(420), (int) (screenWidth * 0.86F)));
        MainActivity cancel = log.activity;
        LinearLayout panel = ReceiverUiUtils.createCardLayout(cancel, dialogWidth, cancel.theme);
        panel.addView(ReceiverUiUtils.createTitleText(cancel, settings, cancel.theme));
        // A fixed hint line is shown under the title before the option rows.
        panel.addView(ReceiverUiUtils.createBodyText(cancel, "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\uff0c\u6309 OK \u786e\u8ba4\uff1b\u8fd4\u56de\u952e\u5173\u95ed\u3002", cancel.theme));
        AlertDialog dg = new AlertDialog.Builder(context).setView(panel).create();
        View focusTarget = null;
        int index = 0;
        while (index < legal.length) {
            String title;
            Object option = legal[index];
            switch (update.kind) {
                case 17:
                    title = ((EndAction) option).getDisplayName();
                    break;
                case 18:
                    title = ((PublishMode) option).getDisplayName();
                    break;
                default:
                    title = ((PlayerType) option).getDisplayName();
                    break;
            }
            String desc;
            switch (update.kind) {
                case 17: {
                    EndAction endAction = (EndAction) option;
                    desc = endAction == EndAction.EXIT ? "\u89c6\u9891\u64ad\u5b8c\u540e\u81ea\u52a8\u8fd4\u56de\u9996\u9875\uff0c\u65b9\u4fbf\u7ee7\u7eed\u6295\u5c4f" : (endAction == EndAction.STAY ? "\u89c6\u9891\u64ad\u5b8c\u540e\u505c\u7559\u5728\u64ad\u653e\u9875\uff0c\u4e0d\u81ea\u52a8\u8fd4\u56de" : "\u5728\u7ebf\u89c6\u9891\u64ad\u5b8c\u8fd4\u56de\u9996\u9875\uff0c\u672c\u5730\u89c6\u9891\u64ad\u5b8c\u505c\u7559\u5728\u7ed3\u675f\u9875");
                    break;
                }
                case 18: {
                    PublishMode publishMode = (PublishMode) option;
                    desc = publishMode == PublishMode.DISALLOW
                            ? "\u9ed8\u8ba4\u4e0d\u5728\u6295\u5c4f\u5217\u8868\u4e2d\u663e\u793a\uff1b\u626b\u7801\u6388\u6743\u540e\uff0c\u5f53\u524d\u624b\u673a\u53ef\u5728 10 \u5206\u949f\u5185\u53d1\u73b0"
                            : "\u540c\u4e00\u7f51\u7edc\u4e2d\u7684\u6295\u5c4f App \u53ef\u76f4\u63a5\u53d1\u73b0\uff1b\u626b\u7801\u548c\u6295\u5c4f\u7801\u4ecd\u53ef\u7528";
                    break;
                }
                default: {
                    desc = (PlayerType) option == PlayerType.SYSTEM ? "\u4f7f\u7528\u7535\u89c6\u7cfb\u7edf\u81ea\u5e26\u80fd\u529b\uff0c\u517c\u5bb9\u6027\u53d6\u51b3\u4e8e\u8bbe\u5907" : "\u652f\u6301\u500d\u901f\u7b49\u9ad8\u7ea7\u64ad\u653e\u80fd\u529b\uff0c\u63a8\u8350\u4f18\u5148\u4f7f\u7528";
                    break;
                }
            }
            // Options are compared by reference, which picks out the current value since all three
            // option types are enums.
            boolean selected = option == current;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int paddingStart = log.dp(20);
            int paddingEnd = log.dp(20);
            int paddingVertical = 0;
            row.setPadding(paddingStart, paddingVertical, paddingEnd, paddingVertical);
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.setClickable(true);
            if (selected) {
                title = "\u2713 ".concat(title);
            }
            int primaryText = cancel.theme.primaryText;
            EndAction[] endBehaviors = MainActivity.videoEndBehaviors;
            TextView text = cancel.createLabel(title, 17, true, primaryText);
            text.setIncludeFontPadding(false);
            row.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView describeView2 = cancel.createLabel(desc, 13, false, cancel.theme.secondaryText);
            describeView2.setIncludeFontPadding(false);
            describeView2.setSingleLine(true);
            LinearLayout.LayoutParams despParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            despParams.setMargins(0, log.dp(7), 0, 0);
            row.addView(describeView2, despParams);
            this.styleOption(row, text, describeView2, selected);
            row.setOnFocusChangeListener(new PanelFocusListener(this, row, text, describeView2));
            row.setOnClickListener(new WithdrawClickListener(this, interval, option, dg));
            // Rows are 72 dp tall with a 10 dp gap above every row except the first.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, log.dp(72));
            rowParams.setMargins(0, index == 0 ? 0 : log.dp(10), 0, 0);
            panel.addView(row, rowParams);
            if (option == current) {
                focusTarget = row;
            }
            ++index;
        }
        // The dialog is kept in session, and its dismissal is handed to DismissHandler with this
        // instance, the dialog and the value 4.
        this.session = dg;
        dg.setOnDismissListener(new DismissHandler(this, dg, 4));
        EndAction[] endActionArray = MainActivity.videoEndBehaviors;
        MainActivity.presentDialogAt(dg, panel, -2);
        // Focus is requested after presentation; if no option equals current, no row is focused.
        if (focusTarget != null) {
            focusTarget.requestFocus();
        }
    }

    /**
     * Selected rows use the selected text colour for both lines and a 2 px stroke; other rows use
     * primary and secondary text colours and a 1 px stroke, each with a 6 dp corner radius.
     */
    public void styleOption(LinearLayout row, TextView textView, TextView textView2, boolean selected2) {
        CastSettingsController log = (CastSettingsController) this.resolver;
        MainActivity cancel = log.activity;
        Theme t = cancel.theme;
        if (selected2) {
            textView.setTextColor(t.selectedText);
            textView2.setTextColor(t.selectedText);
            int radius = log.dp(6);
            int strokeColor = t.selectedStroke;
            row.setBackground(MainActivity.roundedBackground(cancel, t.selectedBackground, radius, strokeColor, 2));
        } else {
            textView.setTextColor(t.primaryText);
            textView2.setTextColor(t.secondaryText);
            int radius = log.dp(6);
            int strokeColor = t.strokeColor;
            row.setBackground(MainActivity.roundedBackground(cancel, t.background, radius, strokeColor, 1));
        }
    }

    /**
     * The consent dialog's callbacks for the playback activity (prepare accepts, stop rejects,
     * stepBackward and stepForward open the user agreement and the privacy policy): the host, the
     * legal check task, its request, the acceptance store and the legal callback.
     */
    public CommandRouter(CastReceiverSupport host, UpdateCheckTask task, UpdateRequest request, LegalAcceptanceStore store, Callback callback) {
        this.transport = host;
        this.authority = task;
        this.resolver = request;
        this.registry = store;
        this.session = callback;
    }

    /**
     * Ignored while the activity is finishing or the task is not open.
     */
    @Override
    public void prepare() {
        CastReceiverSupport host = (CastReceiverSupport) this.transport;
        if (!host.isActivityFinishing()) {
            UpdateCheckTask task = (UpdateCheckTask) this.authority;
            if (!task.isOpen()) {
                return;
            }
            UpdateRequest request = (UpdateRequest) this.resolver;
            // An async request without cached data defers: action 0 is handed to
            // LegalManager.runIfReady for the request locale and the task is not run now.
            if (request.async && request.cache == null) {
                PlayerActionRunnable retry = new PlayerActionRunnable(host, 0);
                LegalManager.runIfReady(request.locale, retry);
                return;
            }
            // The same reject action fills both failure slots, action 2 handles the success case,
            // and the current time in milliseconds serves as the request id.
            PlayerActionRunnable rejectAction = new PlayerActionRunnable(host, 1);
            long requestId = System.currentTimeMillis();
            PlayerActionRunnable updatedAction = new PlayerActionRunnable(host, 2);
            task.execute((LegalAcceptanceStore) this.registry, 20402, requestId, (Callback) this.session, updatedAction, rejectAction, rejectAction);
        }
    }

    @Override
    public void stop() {
        CastReceiverSupport host = (CastReceiverSupport) this.transport;
        if (!host.isActivityFinishing()) {
            UpdateCheckTask task = (UpdateCheckTask) this.authority;
            // The check and cancel happen under the task's lock, so repeated stop calls cancel and
            // reject the legal terms only once.
            synchronized (task) {
                if (!task.cancelled) {
                    task.cancel();
                    int defaultMode = PlaybackActivity.DEFAULT_MODE;
                    PlaybackActivity receiver = (PlaybackActivity) host.delegate;
                    receiver.rejectLegal();
                }
            }
        }
    }

    @Override
    public void stepBackward() {
        CastReceiverSupport host = (CastReceiverSupport) this.transport;
        if (!host.isActivityFinishing() && ((UpdateCheckTask) this.authority).isOpen()) {
            UpdateCheckTask task = (UpdateCheckTask) this.authority;
            // Checking cancelled and finished under the task's lock keeps a link from opening
            // after the dialog was cancelled or completed.
            synchronized (task) {
                if (!task.cancelled && !task.finished) {
                    host.openLegalLink(task.request, 1);
                }
            }
        }
    }

    @Override
    public void stepForward() {
        CastReceiverSupport host = (CastReceiverSupport) this.transport;
        if (!host.isActivityFinishing() && ((UpdateCheckTask) this.authority).isOpen()) {
            UpdateCheckTask task = (UpdateCheckTask) this.authority;
            // Same guard as stepBackward, but opens link 2 instead of link 1.
            synchronized (task) {
                if (!task.cancelled && !task.finished) {
                    host.openLegalLink(task.request, 2);
                }
            }
        }
    }

    /**
     * Legal-document form: builds an AppConfig from the product source and a handshake request,
     * then two AppInfo entries, kind 1 for the user agreement and kind 2 for the privacy policy,
     * each with its URL from ProductSource.legalUrl and the given text. registry keeps the locale
     * and session a new session from the source.
     */
    public CommandRouter(ProductSource productSource, String productKey, String productVersion, String agreementText, String policyText) {
        HandshakeRequest request = new HandshakeRequest(1, 3, 0L, productKey, productVersion);
        ProductSource source = productSource;
        AppConfig config = new AppConfig(source.origin, source.release, source.revision, request);
        this.transport = config;
        String agreementUrl = ProductSource.legalUrl(source, productKey, "user-agreement");
        AppConfig config2 = (AppConfig) this.transport;
        this.authority = new AppInfo(config2, 1, source.locale, agreementUrl, agreementText);
        String policyUrl = ProductSource.legalUrl(source, productKey, "privacy-policy");
        this.resolver = new AppInfo(config2, 2, source.locale, policyUrl, policyText);
        this.registry = source.locale;
        this.session = source.newSession();
    }

}
