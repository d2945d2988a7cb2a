/*
 * Which constructor builds an instance decides which methods may be called on it, because each
 * method casts the fields to that form's types. The access-link form feeds attachController, which
 * builds a request-form instance and passes it to the core handler. The player form serves start,
 * stop and update, each guarded by the player's lock and an isCurrent check. The recovery form is
 * written by addAnnotationRule and read through synchronized getters. The binding form serializes
 * through toJson.
 */
package app.runtime.control;

import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.access.AccessLinkService;
import app.cache.net.ReceiverQueue;
import R.RuntimeCoreHandler;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;
import com.pelvilia.receiver.player.rtspnative.codec.RtspAudioPipeline;
import com.jalrobex.labi.cast.receiver.analytics.ConnectionState;
import exec.SyncEstimator;

/**
 * Shared holder used for runtime commands, access link grants, connection bindings,
 * recovery action records and player callbacks; the meaning of each field depends on
 * the constructor that was used.
 */
public final class RuntimeCommand {
    public Object value;
    public Object text;
    public Object data;
    public long timestampMs;

    public RuntimeCommand(long timestampMs, Object data, Object value, Object text) {
        this.timestampMs = timestampMs;
        this.data = data;
        this.value = value;
        this.text = text;
    }

    /** Returns an empty JSON object for a missing or blank payload. */
    public static String normalizePayload(String payload) {
        // Only blank input is replaced; non-blank payloads are returned untrimmed, so " {} " stays
        // as is.
        return payload == null || payload.trim().length() == 0 ? "{}" : payload;
    }

    /** Builds an ATTACH_CONTROLLER command from an access link grant and executes it. */
    public ReceiverQueue attachController() {
        // Expects the access link form: the grant in data, the operation id in
        // value, and the service in text.
        JSONObject grant = (JSONObject) data;
        String operationId = (String) value;
        long nowMs = timestampMs;
        // If this instance was not built with the access-link constructor, these casts throw
        // ClassCastException.
        RuntimeCoreHandler core = ((AccessLinkService) text).sessionRegistry;
        try {
            String sessionId = grant.getString("businessSessionId");
            // The snapshot's revision is sent below as expectedRevision.
            BusinessSession session = core.readSnapshot(sessionId);
            JSONObject issuer = grant.getJSONObject("issuer");
            JSONObject grantPolicy = grant.getJSONObject("grantPolicy");
            // The actor identifies the grant's issuer, while the command's controllerId and
            // subjectId come from the grant's top level.
            JSONObject actor = new JSONObject();
            actor.put("subjectId", issuer.getString("subjectId"));
            actor.put("controllerId", issuer.getString("controllerId"));
            actor.put("controllerGeneration", issuer.getLong("controllerGeneration"));
            JSONObject command = new JSONObject();
            command.put("type", "ATTACH_CONTROLLER");
            command.put("controllerId", grant.getString("controllerId"));
            command.put("subjectId", grant.getString("subjectId"));
            command.put("accessRole", grantPolicy.getString("coreAccessRole"));
            command.put("generation", 1L);
            // Round-tripping through a string gives the command its own array copies instead of
            // sharing the grant's arrays.
            String effectivePermissions = grantPolicy.getJSONArray("effectivePermissions").toString();
            command.put("effectivePermissions", new JSONArray(effectivePermissions));
            String delegablePermissions = grantPolicy.getJSONArray("delegablePermissions").toString();
            command.put("delegablePermissions", new JSONArray(delegablePermissions));
            JSONObject request = new JSONObject();
            request.put("operationId", operationId);
            request.put("eventId", UUID.randomUUID().toString());
            request.put("businessSessionId", sessionId);
            request.put("actor", actor);
            request.put("receiverGeneration", grant.getLong("receiverGeneration"));
            request.put("expectedRevision", session.revision);
            request.put("nowEpochMs", nowMs);
            // The deadline is ten seconds after nowMs. For example, nowMs 1,000,000 gives
            // 1,010,000, which also becomes the new command's timestampMs for isDueAt.
            long deadlineMs = nowMs + 10000L;
            request.put("deadlineEpochMs", deadlineMs);
            request.put("command", command);
            // The request id is a separate UUID from the eventId placed in the request body.
            String requestId = UUID.randomUUID().toString();
            long receiverGeneration = grant.getLong("receiverGeneration");
            RequestContext identity = new RequestContext(receiverGeneration, 1L, requestId, "runtime.core.v2",
                    operationId, sessionId);
            String payload = request.toString();
            return core.handle(new RuntimeCommand(identity, "runtime.core.execute.v2", deadlineMs, payload));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Access Link grant is invalid", e);
        }
    }

    public boolean isIdle() {
        // True only when nothing was set; the no-arg constructor assigns strings, so its result is
        // not idle.
        return timestampMs == 0L && data == null && value == null && text == null;
    }

    public boolean isDueAt(long nowMs) {
        // A deadline of 0 is never due. With a deadline of 5000, nowMs 5000 is due and 4999 is
        // not.
        long deadlineMs = timestampMs;
        return deadlineMs > 0L && nowMs >= deadlineMs;
    }

    /**
     * Each getter locks on its own, so reading several fields across calls can mix two records if
     * addAnnotationRule runs in between.
     */
    public synchronized String actionName() {
        return (String) value;
    }

    public synchronized long generatedAtMs() {
        return timestampMs;
    }

    public synchronized String userId() {
        return (String) text;
    }

    public synchronized String comment() {
        return (String) data;
    }

    public void start() {
        // Holding the player's lock keeps the isCurrent check and the estimator call together
        // relative to other code holding that lock; a stale generation or state does nothing.
        synchronized (((NativeRtspPlayer) text).lock) {
            if (NativeRtspPlayer.isCurrent((NativeRtspPlayer) text, timestampMs, (ConnectionState) data)) {
                ((SyncEstimator) value).start();
            }
        }
    }

    public void stop() {
        synchronized (((NativeRtspPlayer) text).lock) {
            if (NativeRtspPlayer.isCurrent((NativeRtspPlayer) text, timestampMs, (ConnectionState) data)) {
                ((SyncEstimator) value).stop();
            }
        }
    }

    public void update(long position) {
        synchronized (((NativeRtspPlayer) text).lock) {
            if (!NativeRtspPlayer.isCurrent((NativeRtspPlayer) text, timestampMs, (ConnectionState) data)) {
                return;
            }
            ((SyncEstimator) value).update(position, SystemClock.elapsedRealtime());
        }
        // The sync is applied after the lock is released, so currency is checked again before and
        // after reading audioPipeline; a null pipeline skips the sync.
        if (NativeRtspPlayer.isCurrent((NativeRtspPlayer) text, timestampMs, (ConnectionState) data)) {
            RtspAudioPipeline pipeline = ((NativeRtspPlayer) text).audioPipeline;
            if (pipeline != null
                    && NativeRtspPlayer.isCurrent((NativeRtspPlayer) text, timestampMs, (ConnectionState) data)) {
                NativeRtspPlayer.applySync((SyncEstimator) value, pipeline);
            }
        }
    }

    /** Records a recovery action by its numeric kind together with its detail and comment. */
    public synchronized void addAnnotationRule(int kind, String detail, String note) {
        String action;
        // Kinds 0 and 1 both record NOOP; a kind outside 0 to 8 throws and leaves the earlier
        // record untouched.
        if (kind != 0) {
            switch (kind) {
                case 1:
                    action = "NOOP";
                    break;
                case 2:
                    action = "STOP_PUBLISHER";
                    break;
                case 3:
                    action = "START_PUBLISHER";
                    break;
                case 4:
                    action = "REFRESH_PUBLISHER";
                    break;
                case 5:
                    action = "RECREATE_PUBLISHER";
                    break;
                case 6:
                    action = "REACQUIRE_MULTICAST_LOCK";
                    break;
                case 7:
                    action = "RESTART_HTTP_AND_PUBLISHER";
                    break;
                case 8:
                    action = "RESTART_DLNA_SERVICE";
                    break;
                default:
                    throw null;
            }
        } else {
            action = "NOOP";
        }
        // The detail is stored in text and the note in data, so userId returns the detail and
        // comment returns the note.
        value = action;
        text = detail == null ? "" : detail;
        data = note == null ? "" : note;
        // Wall-clock time is used here, unlike the elapsedRealtime clock in update.
        timestampMs = System.currentTimeMillis();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        // Expects the binding form; a participantId that was null at construction is stored as
        // empty and left out of the output.
        ControllerAccess controller = (ControllerAccess) data;
        result.put("controllerId", controller.controllerId);
        result.put("subjectId", controller.subjectId);
        String participantId = (String) value;
        if (participantId.length() > 0) {
            result.put("participantId", participantId);
        }
        result.put("connectionGeneration", timestampMs);
        return result;
    }

    /**
     * An empty recovery record: action NOOP, blank detail and note, and timestamp 0.
     */
    public RuntimeCommand() {
        value = "NOOP";
        text = "";
        data = "";
    }

    public RuntimeCommand(RequestContext identity, String name, long deadlineMs, String payload) {
        // 0 is accepted and means no deadline for isDueAt. Only negative values are rejected.
        if (deadlineMs < 0L) {
            throw new IllegalArgumentException("deadlineEpochMs must be non-negative");
        }
        data = identity;
        value = RequestContext.requireNonEmpty(name, "name");
        timestampMs = deadlineMs;
        // The stored payload is never blank, so a missing payload travels as "{}".
        text = normalizePayload(payload);
    }

    /**
     * The access-link form consumed by attachController; nowMs becomes the request's nowEpochMs.
     */
    public RuntimeCommand(AccessLinkService service, JSONObject grant, String operationId, long nowMs) {
        text = service;
        data = grant;
        value = operationId;
        timestampMs = nowMs;
    }

    public RuntimeCommand(ControllerAccess controller, AudienceRoute connection, String participantId) {
        data = controller;
        text = connection;
        // Reads connection.connectionGeneration straight away, so a null connection throws
        // NullPointerException.
        timestampMs = connection.connectionGeneration;
        // A null participant id becomes empty, which toJson then omits.
        value = participantId == null ? "" : participantId;
    }

    /**
     * The player form: generation and state are what isCurrent compares against the player before
     * the estimator is touched.
     */
    public RuntimeCommand(NativeRtspPlayer player, long generation, ConnectionState state, SyncEstimator estimator) {
        text = player;
        timestampMs = generation;
        data = state;
        value = estimator;
    }
}
