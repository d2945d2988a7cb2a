/*
 * Turns runtime commands into JSON requests for an Android platform adapter and turns the
 * adapter's JSON replies back into queue results or read models. handle checks the capability id,
 * the deadline, the action name and the payload's identity fields. It then wraps the payload with
 * a platform type, passes it to adapter.apply, and converts the reply through parseResponse.
 * readSnapshot and readController each query the adapter by session id, parse the returned
 * snapshot, and fall back to an EMPTY value on any parse or shape failure. createDescriptor and
 * close both work through the same adapter instance.
 */
package R;

import app.cache.net.ReceiverQueue;

import app.playback.RuntimeEnums;

import app.runtime.control.BusinessSession;
import app.runtime.control.CapabilityCategory;
import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CapabilityKind;
import app.runtime.control.CoreCapability;
import app.runtime.control.CommandOptions;
import app.runtime.control.ControllerAccess;
import app.runtime.control.ErrorCode;
import app.runtime.control.Permission;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;

import com.pelvilia.receiver.screenruntime.platform.AndroidRuntimeCorePlatformAdapter;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RuntimeCoreHandler
        implements CoreCapability, AutoCloseable {
    public final AndroidRuntimeCorePlatformAdapter adapter;

    public RuntimeCoreHandler(AndroidRuntimeCorePlatformAdapter adapter) {
        this.adapter = adapter;
    }

    public final CapabilityDescriptor createDescriptor(CommandOptions options) {
        boolean closed;
        // The flag is read once under the adapter's lock, and that single value drives every
        // closed-dependent field of the descriptor below.
        synchronized (adapter) {
            closed = adapter.closed;
        }
        EnumMap<CapabilityKind, CoreCapability> slots =
                new EnumMap<CapabilityKind, CoreCapability>(CapabilityKind.class);
        slots.put(CapabilityKind.CORE, this);
        // A closed adapter gives the numeric field 1, DEFAULT options and no slots. An open one
        // gives 3, the passed options (DEFAULT when null) and a CORE slot pointing at this
        // handler.
        return new CapabilityDescriptor(
                "runtime.core.v2",
                CapabilityCategory.RUNTIME,
                closed ? 1 : 3,
                Collections.emptyList(),
                closed || options == null ? CommandOptions.DEFAULT : options,
                closed ? Collections.<CapabilityKind, CoreCapability>emptyMap()
                        : slots);
    }

    @Override
    public final ReceiverQueue handle(RuntimeCommand command) {
        // command.data must be a RequestContext; this cast sits outside the try block, so a
        // failing cast propagates instead of becoming an error response.
        RequestContext request = (RequestContext) command.data;
        if (!"runtime.core.v2".equals(request.capabilityId)) {
            return errorResponse(command, "capabilityMismatch", "Runtime Core capability does not match");
        }
        // The deadline is checked against the adapter's clock before the action is examined, so an
        // expired command reports deadlineExpired even when its action is unknown.
        if (command.isDueAt(adapter.currentEpochMillis())) {
            return new ReceiverQueue(request, 4, true,
                    new ErrorCode("runtime.core.v2", "deadlineExpired",
                            "Runtime Core command deadline expired", false));
        }
        String type;
        String action = (String) command.value;
        // Only these two action names are accepted; each maps to the platform type string the
        // adapter receives.
        if ("runtime.core.createSession.v2".equals(action)) {
            type = "CREATE_SESSION";
        } else if ("runtime.core.execute.v2".equals(action)) {
            type = "EXECUTE";
        } else {
            return errorResponse(command, "unsupportedCommand", "Unsupported Runtime Core command");
        }
        try {
            // Malformed JSON in command.text is caught below and reported as invalidPayload.
            JSONObject payload = new JSONObject((String) command.text);
            // The identity check runs before the adapter call, so a mismatched envelope never
            // reaches the platform.
            checkEnvelope(command, payload);
            JSONObject platformCommand = new JSONObject();
            platformCommand.put("type", type);
            platformCommand.put("command", payload);
            // For example, an execute payload {"operationId":"op1",...} is sent as
            // {"type":"EXECUTE","command":{"operationId":"op1",...}}. A malformed reply from the
            // adapter also fails parsing here and surfaces as invalidPayload.
            return parseResponse(command, adapter.apply(platformCommand.toString()));
        } catch (JSONException | IllegalArgumentException invalid) {
            // The exception text becomes the error message, for example the envelope mismatch text
            // from checkEnvelope; a null or empty message falls back to the fixed wording.
            String message = invalid.getMessage();
            return errorResponse(
                    command,
                    "invalidPayload",
                    message == null || message.length() == 0 ? "Runtime Core payload is invalid" : message);
        } catch (RuntimeException unavailable) {
            return new ReceiverQueue(request, 6, true,
                    new ErrorCode("runtime.core.v2", "coreAdapterFailure",
                            "Runtime Core platform adapter failed", false));
        }
    }

    @Override
    public final BusinessSession readSnapshot(String businessSessionId) {
        try {
            // Each call queries the adapter afresh; nothing is cached between snapshot reads.
            JSONObject response = new JSONObject(adapter.query(businessSessionId));
            if (!response.optBoolean("ok", false)) {
                return BusinessSession.EMPTY;
            }
            // A missing snapshot object, a missing field or an unparseable lifecycle throws, and
            // the catch below turns any of these into EMPTY.
            JSONObject snapshot = requireObject(response, "snapshot");
            return new BusinessSession(
                    RuntimeEnums.parseLifecycle(snapshot.getString("lifecycle")),
                    snapshot.getLong("receiverGeneration"),
                    snapshot.getLong("revision"),
                    snapshot.getString("businessSessionId"));
        } catch (JSONException | IllegalArgumentException | IllegalStateException unavailable) {
            return BusinessSession.EMPTY;
        }
    }

    public final ControllerAccess readController(String businessSessionId, String controllerId) {
        try {
            JSONObject response = new JSONObject(adapter.query(businessSessionId));
            if (!response.optBoolean("ok", false)) {
                return ControllerAccess.EMPTY;
            }
            JSONObject snapshot = requireObject(response, "snapshot");
            JSONObject controllers = requireObject(snapshot, "controllers");
            // Entries are keyed by controller id, and the entry must repeat the same id in its own
            // controllerId field. For example, key "c1" holding controllerId "c2" yields EMPTY.
            JSONObject controller = controllers.optJSONObject(controllerId);
            if (controller == null || !controllerId.equals(controller.optString("controllerId", ""))) {
                return ControllerAccess.EMPTY;
            }
            // The revision comes from the enclosing snapshot, not from the controller entry.
            return new ControllerAccess(
                    controller.getString("subjectId"),
                    controller.getString("controllerId"),
                    controller.getLong("generation"),
                    RuntimeEnums.parseAccessRole(controller.getString("accessRole")),
                    parsePermissions(controller.getJSONArray("effectivePermissions")),
                    parsePermissions(controller.getJSONArray("delegablePermissions")),
                    snapshot.getLong("revision"));
        } catch (JSONException | IllegalArgumentException | IllegalStateException unavailable) {
            return ControllerAccess.EMPTY;
        }
    }

    @Override
    public final void close() {
        adapter.close();
    }

    /**
     * An "ok" true reply yields status 2 with ErrorCode.EMPTY. Otherwise code and message come
     * from "error", so {"ok":false} gives coreRejected with the default message.
     */
    public static ReceiverQueue parseResponse(RuntimeCommand command, String payload) throws JSONException {
        JSONObject response = new JSONObject(payload);
        if (response.optBoolean("ok", false)) {
            return new ReceiverQueue(
                    (RequestContext) command.data,
                    2,
                    true,
                    ErrorCode.EMPTY);
        }
        JSONObject error = response.optJSONObject("error");
        return errorResponse(
                command,
                error == null ? "coreRejected" : error.optString("code", "coreRejected"),
                error == null ? "Runtime Core rejected the command" : error.optString("message", "Runtime Core rejected the command"));
    }

    public static JSONObject requireObject(JSONObject owner, String field) {
        // optJSONObject returns null both when the field is absent and when it holds a non-object
        // value, so both cases throw.
        JSONObject value = owner.optJSONObject(field);
        if (value == null) {
            throw new IllegalStateException(field.concat(" must be a JSON object"));
        }
        return value;
    }

    public static void checkEnvelope(RuntimeCommand command, JSONObject payload) {
        // Missing fields default to "" and 0, so a payload lacking them passes only when the
        // request itself has empty ids and generation 0.
        String operationIdentifier = payload.optString("operationId", "");
        String sessionIdentifier = payload.optString("businessSessionId", "");
        long generation = payload.optLong("receiverGeneration", 0L);
        RequestContext request = (RequestContext) command.data;
        if (!request.operationId.equals(operationIdentifier) ||
                !request.businessSessionId.equals(sessionIdentifier) ||
                request.receiverGeneration != generation) {
            throw new IllegalArgumentException("Runtime Core envelope identity does not match payload");
        }
    }

    /**
     * Names must match Permission constants exactly, since valueOf is case-sensitive. An unknown
     * name or a repeat such as ["A","A"] throws IllegalArgumentException.
     */
    public static EnumSet<Permission> parsePermissions(JSONArray values) throws JSONException {
        EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
        for (int index = 0; index < values.length(); index += 1) {
            if (!permissions.add(Permission.valueOf(values.getString(index)))) {
                throw new IllegalArgumentException("duplicate Runtime permission");
            }
        }
        return permissions;
    }

    /**
     * Every error built here carries capability id runtime.core.v2, status 3 and false as the
     * final ErrorCode argument.
     */
    public static ReceiverQueue errorResponse(RuntimeCommand command, String code, String message) {
        return new ReceiverQueue(
                (RequestContext) command.data,
                3,
                true,
                new ErrorCode("runtime.core.v2", code, message, false));
    }

}
