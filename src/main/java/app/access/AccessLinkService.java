/*
 * Coordinates access links and controller grants across four collaborators: a link store client, a
 * controller authority client, a session registry that supplies live session and controller
 * snapshots, and an interaction engine that admits grants. The create, list and revoke operations
 * first pass requireOwnerRoute, which compares the registry's current session generation, revision
 * and controller state against the request. Creating a link also checks the issuer and copies the
 * issuer's permissions from the registry into the request. The exchange, attach and reattach
 * operations send a decision request to a client, then re-check the returned grant against the
 * registry; any caught JSON, argument or state failure becomes GrantResult.EMPTY. reconcileOwners
 * walks the authority snapshot and revokes sessions whose recorded generation no longer matches
 * the registry.
 */
package app.access;

import app.playback.RuntimeEnums;

import app.runtime.control.BusinessSession;
import app.runtime.control.ControllerAccess;
import app.runtime.control.Permission;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;

import R.RuntimeCoreHandler;

import app.session.InteractionEngine;

import com.pelvilia.receiver.screenruntime.accesslink.AccessLinkClient;
import com.pelvilia.receiver.screenruntime.accesslink.CommandRequest;
import com.pelvilia.receiver.screenruntime.accesslink.SnapshotRequest;
import com.pelvilia.receiver.screenruntime.controllerauthority.ControllerAuthorityClient;
import com.pelvilia.receiver.screenruntime.controllerauthority.ControllerOwnerOperation;
import com.pelvilia.receiver.screenruntime.controllerauthority.ControllerSnapshotOperation;

import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Controller owner authority, Access Link persistence, and grant admission into the Core.
 */
public final class AccessLinkService implements AutoCloseable {
    public final AccessLinkClient accessLinkRuntime;
    public final ControllerAuthorityClient controllerAuthority;
    /**
     * Only readSnapshot and readController are called on this registry; every currency check in
     * this class compares against what they return.
     */
    public final RuntimeCoreHandler sessionRegistry;
    /**
     * Used only by exchangeAccessLink and reattachController to admit grants into the interaction
     * engine.
     */
    public final InteractionEngine commandChannel;

    public AccessLinkService(
            AccessLinkClient accessLinkRuntime,
            ControllerAuthorityClient controllerAuthority,
            RuntimeCoreHandler sessionRegistry,
            InteractionEngine commandChannel
    ) {
        this.accessLinkRuntime = accessLinkRuntime;
        this.controllerAuthority = controllerAuthority;
        this.sessionRegistry = sessionRegistry;
        this.commandChannel = commandChannel;
    }

    /**
     * Checks that the issuer controller is current for the descriptor's session, then asks the
     * link client to commit operation code 0 and returns the client's response string unchanged.
     * JSONException becomes IllegalArgumentException; registry exceptions pass through as thrown.
     */
    public String createAccessLink(String payloadJson) {
        try {
            JSONObject payload = new JSONObject(payloadJson);
            JSONObject descriptor = payload.getJSONObject("descriptor");
            String sessionId = descriptor.getString("businessSessionId");
            String issuerId = payload.getString("issuerControllerId");
            BusinessSession session = sessionRegistry.readSnapshot(sessionId);
            ControllerAccess issuer = sessionRegistry.readController(sessionId, issuerId);
            // Rejects the request when the session is inactive or its generation differs from the
            // descriptor's receiverGeneration. It also rejects an inactive issuer, an empty issuer
            // subject, a non-positive controller generation, or an issuer read at a different core
            // revision than the session. Example: session revision 7 with issuer coreRevision 6
            // fails.
            if (!session.isActive()
                    || session.generation != descriptor.getLong("receiverGeneration")
                    || !issuer.isActive()
                    || issuer.subjectId.length() == 0
                    || issuer.controllerGeneration <= 0
                    || issuer.coreRevision != session.revision) {
                throw new IllegalArgumentException("Access Link issuer is not current");
            }
            // The issuer view is built from the registry snapshot, not from the payload, so the
            // stored link carries the issuer's rights as the registry holds them now, serialized
            // by enum name.
            JSONArray effectivePermissions = new JSONArray();
            for (Permission permission : issuer.effectivePermissions) {
                effectivePermissions.put(permission.name());
            }
            JSONArray delegablePermissions = new JSONArray();
            for (Permission permission : issuer.delegablePermissions) {
                delegablePermissions.put(permission.name());
            }
            JSONObject issuerView = new JSONObject()
                    .put("subjectId", issuer.subjectId)
                    .put("controllerId", issuer.controllerId)
                    .put("controllerGeneration", issuer.controllerGeneration)
                    .put("accessRole", RuntimeEnums.getRoleName(issuer.accessRole))
                    .put("effectivePermissions", effectivePermissions)
                    .put("delegablePermissions", delegablePermissions)
                    .put("coreRevision", issuer.coreRevision);
            // The descriptor is passed through as received, and the request is stamped with this
            // process's current time.
            JSONObject request = new JSONObject()
                    .put("descriptor", descriptor)
                    .put("issuer", issuerView)
                    .put("redemptionToken", payload.getString("redemptionToken"))
                    .put("nowEpochMs", System.currentTimeMillis());
            return accessLinkRuntime.executeAndCommit(new CommandRequest(accessLinkRuntime, request.toString(), 0));
        } catch (JSONException error) {
            throw new IllegalArgumentException("Access Link create request is invalid", error);
        }
    }

    /**
     * Entry point for a route controller. The controller must pass requireOwnerRoute for the
     * descriptor's session and generation and must also be the named issuer. After that,
     * createAccessLink re-parses the payload and applies its own issuer checks.
     */
    public String createAccessLinkForRoute(String routeControllerId, String payloadJson) {
        try {
            JSONObject payload = new JSONObject(payloadJson);
            JSONObject descriptor = payload.getJSONObject("descriptor");
            String sessionId = descriptor.getString("businessSessionId");
            requireOwnerRoute(
                    descriptor.getLong("receiverGeneration"),
                    sessionId,
                    routeControllerId
            );
            // optString tolerates a missing issuerControllerId here so the request fails as a
            // route mismatch; createAccessLink later reads the field strictly.
            if (!routeControllerId.equals(payload.optString("issuerControllerId", ""))) {
                throw new IllegalArgumentException("Access Link issuer does not match route");
            }
            return createAccessLink(payloadJson);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Access Link create request is invalid", error);
        }
    }

    /**
     * Revokes a link only if it appears among the route session's links. Ownership is found by
     * scanning the listAccessLinks output for the linkId, and then operation code 1 is committed
     * with just that linkId. The reply's revoked flag is the client's ok flag, or false when ok is
     * absent.
     */
    public String revokeAccessLink(String routeControllerId, String payloadJson) {
        try {
            JSONObject payload = new JSONObject(payloadJson);
            String sessionId = payload.getString("businessSessionId");
            requireOwnerRoute(payload.getLong("receiverGeneration"), sessionId, routeControllerId);
            String linkId = payload.getString("linkId");
            // listAccessLinks reruns the owner-route check on the same payload and filters by
            // session, so a linkId belonging to another session is not found.
            JSONArray links = new JSONObject(listAccessLinks(routeControllerId, payloadJson))
                    .getJSONArray("links");
            boolean ownsLink = false;
            for (int index = 0; index < links.length(); index++) {
                if (linkId.equals(links.getJSONObject(index).getJSONObject("descriptor")
                        .getString("linkId"))) {
                    ownsLink = true;
                    break;
                }
            }
            // A link missing from the session's list, including an unknown id, is rejected before
            // any commit.
            if (!ownsLink) {
                throw new IllegalArgumentException("Access Link does not belong to Session");
            }
            String request = new JSONObject().put("linkId", linkId).toString();
            String response = accessLinkRuntime.executeAndCommit(new CommandRequest(
                    accessLinkRuntime,
                    request,
                    1
            ));
            JSONObject result = new JSONObject(response);
            return new JSONObject()
                    .put("linkId", linkId)
                    .put("revoked", result.optBoolean("ok", false))
                    .toString();
        } catch (JSONException error) {
            throw new IllegalArgumentException("Access Link revoke request is invalid", error);
        }
    }

    /**
     * Reads a snapshot of all stored links at the current time. It returns only links whose
     * descriptor names the requested session, each reduced to its descriptor, revoked flag and
     * useCount.
     */
    public String listAccessLinks(String routeControllerId, String payloadJson) {
        try {
            JSONObject payload = new JSONObject(payloadJson);
            String sessionId = payload.getString("businessSessionId");
            requireOwnerRoute(payload.getLong("receiverGeneration"), sessionId, routeControllerId);
            long now = System.currentTimeMillis();
            if (now < 0L) {
                throw new IllegalArgumentException("persistedAtEpochMs is invalid");
            }
            String state = accessLinkRuntime.execute(new SnapshotRequest(
                    accessLinkRuntime,
                    now
            ));
            JSONArray links = new JSONObject(state).getJSONObject("state").getJSONArray("links");
            JSONArray exportedLinks = new JSONArray();
            for (int index = 0; index < links.length(); index++) {
                JSONObject record = links.getJSONObject(index);
                JSONObject descriptor = record.getJSONObject("descriptor");
                if (sessionId.equals(descriptor.getString("businessSessionId"))) {
                    // The descriptor is copied through a string round-trip so the exported object
                    // shares no structure with the parsed snapshot; a missing revoked or useCount
                    // defaults to false or 0.
                    exportedLinks.put(new JSONObject()
                            .put("descriptor", new JSONObject(descriptor.toString()))
                            .put("revoked", record.optBoolean("revoked", false))
                            .put("useCount", record.optInt("useCount", 0)));
                }
            }
            return new JSONObject().put("links", exportedLinks).toString();
        } catch (JSONException error) {
            throw new IllegalArgumentException("Access Link list request is invalid", error);
        }
    }

    /**
     * Walks the owner records from the authority snapshot and revokes every session the registry
     * shows as inactive or at a different generation from the record. Only the first record seen
     * for each session is compared, because HashSet.add returns false for repeats. Example:
     * records [A gen 3, A gen 4] with A active at gen 4 revoke A on the first record and skip the
     * second. An exception from revokeSession ends the walk.
     */
    public void reconcileOwners() {
        try {
            long now = System.currentTimeMillis();
            if (now < 0L) {
                throw new IllegalArgumentException("persistedAtEpochMs is invalid");
            }
            String state = controllerAuthority.invokeRead(new ControllerSnapshotOperation(
                    controllerAuthority,
                    now
            ));
            JSONArray owners = new JSONObject(state).getJSONObject("state").getJSONArray("owners");
            HashSet<String> checkedSessions = new HashSet<>();
            for (int index = 0; index < owners.length(); index++) {
                JSONObject owner = owners.getJSONObject(index);
                String sessionId = owner.getString("businessSessionId");
                if (!checkedSessions.add(sessionId)) {
                    continue;
                }
                BusinessSession session = sessionRegistry.readSnapshot(sessionId);
                if (!session.isActive() || session.generation != owner.getLong("receiverGeneration")) {
                    revokeSession(sessionId);
                }
            }
        } catch (JSONException error) {
            throw new IllegalStateException("Owner authority reconciliation failed", error);
        }
    }

    /**
     * Persists an owner through authority operation code 0. The registry must show the session
     * active at the request's generation. The named controller must be active, with role 1, the
     * request's subjectId, and the session's revision. The whole request is nested under "request"
     * together with a timestamp.
     */
    public String bootstrapOwner(String payloadJson) {
        try {
            JSONObject request = new JSONObject(payloadJson);
            String sessionId = request.getString("businessSessionId");
            String controllerId = request.getString("controllerId");
            BusinessSession session = sessionRegistry.readSnapshot(sessionId);
            ControllerAccess owner = sessionRegistry.readController(sessionId, controllerId);
            if (!session.isActive()
                    || session.generation != request.getLong("receiverGeneration")
                    || !owner.isActive()
                    || owner.accessRole != 1
                    || !owner.subjectId.equals(request.getString("subjectId"))
                    || owner.coreRevision != session.revision) {
                throw new IllegalArgumentException("Owner bootstrap identity is not current");
            }
            return controllerAuthority.invokeAndPersist(new ControllerOwnerOperation(
                    controllerAuthority,
                    new JSONObject()
                            .put("request", request)
                            .put("nowEpochMs", System.currentTimeMillis())
                            .toString(),
                    0
            ));
        } catch (JSONException error) {
            throw new IllegalArgumentException("Owner bootstrap request is invalid", error);
        }
    }

    /**
     * Sends authority operation code 3 carrying only the session id and returns the persisted
     * response; reconcileOwners calls it for stale sessions.
     */
    public String revokeSession(String businessSessionId) {
        try {
            return controllerAuthority.invokeAndPersist(new ControllerOwnerOperation(
                    controllerAuthority,
                    new JSONObject().put("businessSessionId", businessSessionId).toString(),
                    3
            ));
        } catch (JSONException error) {
            throw new IllegalArgumentException("businessSessionId is invalid", error);
        }
    }

    /**
     * Redeems a link through operation code 2, then admits the returned grant into the interaction
     * engine. Any refusal returns GrantResult.EMPTY instead of throwing: a non-ok decision, a
     * stale session generation, a rejected attach, or a caught JSON, argument or state exception.
     * On success the result names the session id from the registry snapshot.
     */
    public GrantResult exchangeAccessLink(String payloadJson) {
        GrantResult empty = GrantResult.EMPTY;
        try {
            JSONObject payload = new JSONObject(payloadJson);
            long now = System.currentTimeMillis();
            JSONObject request = new JSONObject()
                    .put("exchangeId", payload.getString("exchangeId"))
                    .put("request", payload.getJSONObject("accessLink"))
                    .put("nowEpochMs", now);
            String response = accessLinkRuntime.executeAndCommit(new CommandRequest(accessLinkRuntime, request.toString(), 2));
            JSONObject decision = new JSONObject(response);
            if (!decision.optBoolean("ok", false)) {
                return empty;
            }
            JSONObject grant = decision.getJSONObject("grant");
            BusinessSession session = sessionRegistry.readSnapshot(grant.getString("businessSessionId"));
            // A grant for a session that has since ended or moved to another generation is refused
            // without calling the engine.
            if (!session.isActive() || session.generation != grant.getLong("receiverGeneration")) {
                return empty;
            }
            // commandId is shared by the context and the second RuntimeCommand; the context's
            // other UUID is a separate fresh identifier.
            String commandId = UUID.randomUUID().toString();
            RequestContext context = new RequestContext(
                    session.generation,
                    1L,
                    UUID.randomUUID().toString(),
                    "runtime.interaction.v2",
                    commandId,
                    session.sessionId
            );
            // The deadline is 10,000 ms after the same now sent to the link client; for example,
            // now 1,000 gives 11,000.
            RuntimeCommand command = new RuntimeCommand(
                    context,
                    "runtime.interaction.attachAccessGrant.v2",
                    now + 10_000L,
                    grant.toString()
            );
            // This method treats isBusy() on the engine's reply as acceptance of the grant.
            boolean accepted = commandChannel.attachFromAccessLink(
                    command,
                    grant.toString(),
                    new RuntimeCommand(
                            this,
                            grant,
                            commandId,
                            now
                    )
            ).isBusy();
            return accepted ? GrantResult.forSession(session.sessionId) : empty;
        } catch (JSONException | IllegalArgumentException | IllegalStateException ignored) {
            return empty;
        }
    }

    /**
     * Asks the authority to persist an attach with operation code 1, then re-checks the returned
     * grant against the registry through isGrantCurrent. The result names the session from the
     * incoming request, not the session in the grant.
     */
    public GrantResult attachController(String payloadJson) {
        GrantResult empty = GrantResult.EMPTY;
        try {
            JSONObject request = new JSONObject(payloadJson);
            JSONObject payload = new JSONObject()
                    .put("request", request)
                    .put("nowEpochMs", System.currentTimeMillis());
            String response = controllerAuthority.invokeAndPersist(new ControllerOwnerOperation(
                    controllerAuthority,
                    payload.toString(),
                    1
            ));
            JSONObject decision = new JSONObject(response);
            if (!decision.optBoolean("ok", false)) {
                return empty;
            }
            JSONObject grant = decision.getJSONObject("grant");
            if (!isGrantCurrent(grant)) {
                return empty;
            }
            return GrantResult.forSession(request.getString("businessSessionId"));
        } catch (JSONException | IllegalArgumentException | IllegalStateException ignored) {
            return empty;
        }
    }

    /**
     * If the request already names a current role-1 controller, authority operation code 2 handles
     * it and the returned grant is re-checked. Otherwise the link client evaluates operation code
     * 3, the grant is admitted into the engine, and a resume command follows. Either path returns
     * EMPTY on a refusal or a caught exception.
     */
    public GrantResult reattachController(String payloadJson) {
        InteractionEngine core = commandChannel;
        GrantResult empty = GrantResult.EMPTY;
        try {
            JSONObject request = new JSONObject(payloadJson);
            long now = System.currentTimeMillis();
            JSONObject payload = new JSONObject()
                    .put("request", request)
                    .put("nowEpochMs", now);
            // Current owners re-attach through controller authority; others through their Access Link grant.
            if (isOwnerGrantCurrent(request)) {
                String response = controllerAuthority.invokeAndPersist(new ControllerOwnerOperation(
                        controllerAuthority,
                        payload.toString(),
                        2
                ));
                JSONObject decision = new JSONObject(response);
                if (!decision.optBoolean("ok", false)) {
                    return empty;
                }
                JSONObject grant = decision.getJSONObject("grant");
                if (!isGrantCurrent(grant)) {
                    return empty;
                }
                return GrantResult.forSession(request.getString("businessSessionId"));
            }
            String response = accessLinkRuntime.execute(new CommandRequest(
                    accessLinkRuntime,
                    payload.toString(),
                    3
            ));
            JSONObject decision = new JSONObject(response);
            if (!decision.optBoolean("ok", false)) {
                return empty;
            }
            JSONObject grant = decision.getJSONObject("grant");
            String sessionId = grant.getString("businessSessionId");
            long generation = grant.getLong("receiverGeneration");
            String commandId = UUID.randomUUID().toString();
            // Generation and session come from the grant rather than from a registry snapshot. The
            // same context is reused for the admission and resume commands, so both carry the same
            // commandId.
            RequestContext context = new RequestContext(
                    generation,
                    1L,
                    UUID.randomUUID().toString(),
                    "runtime.interaction.v2",
                    commandId,
                    sessionId
            );
            RuntimeCommand grantAdmission = new RuntimeCommand(
                    context,
                    "runtime.interaction.reattachController.v2",
                    now + 10_000L,
                    "{}"
            );
            // The admission carries the grant as a separate argument and an empty JSON object as
            // its payload; the resume step runs only if this admission reports isBusy().
            boolean admitted = core.resumeFromAccessGrant(
                    grantAdmission,
                    grant.toString()
            ).isBusy();
            if (!admitted) {
                return empty;
            }
            // previousConnectionGeneration is read from the original request; if it is missing,
            // the JSONException is caught below and EMPTY is returned.
            JSONObject resumePayload = new JSONObject()
                    .put("controllerId", grant.getString("controllerId"))
                    .put("participantId", grant.getString("participantId"))
                    .put("previousConnectionGeneration", request.getLong("previousConnectionGeneration"));
            RuntimeCommand resumeCommand = new RuntimeCommand(
                    context,
                    "runtime.interaction.reattachController.v2",
                    now + 10_000L,
                    resumePayload.toString()
            );
            boolean resumed = core.handle(resumeCommand).isBusy();
            return resumed ? GrantResult.forSession(sessionId) : empty;
        } catch (JSONException | IllegalArgumentException | IllegalStateException ignored) {
            return empty;
        }
    }

    /**
     * Throws IllegalArgumentException unless the session is active at the given generation and the
     * controller record meets every condition: active, matching the requested id, a non-empty
     * subject, a positive generation, role 1, holding CONTROLLER_MANAGE, and the same core
     * revision as the session. Returns normally otherwise.
     */
    public void requireOwnerRoute(long generation, String sessionId, String controllerId) {
        BusinessSession session = sessionRegistry.readSnapshot(sessionId);
        ControllerAccess controller = sessionRegistry.readController(sessionId, controllerId);
        if (!session.isActive()
                || session.generation != generation
                || !controller.isActive()
                || !controllerId.equals(controller.controllerId)
                || controller.subjectId.length() == 0
                || controller.controllerGeneration <= 0
                || controller.accessRole != 1
                || !controller.effectivePermissions.contains(Permission.CONTROLLER_MANAGE)
                || controller.coreRevision != session.revision) {
            throw new IllegalArgumentException("Access Link owner route is not current");
        }
    }

    /**
     * Compares a grant against live registry state. The session must be active at the grant's
     * generation, and the controller must be active with role 1, the same subjectId, and a
     * revision equal to the session's. A field missing from the grant throws JSONException.
     */
    public boolean isGrantCurrent(JSONObject grant) throws JSONException {
        String sessionId = grant.getString("businessSessionId");
        BusinessSession session = sessionRegistry.readSnapshot(sessionId);
        ControllerAccess controller = sessionRegistry.readController(
                sessionId,
                grant.getString("controllerId")
        );
        return session.isActive()
                && session.generation == grant.getLong("receiverGeneration")
                && controller.isActive()
                && controller.accessRole == 1
                && controller.subjectId.equals(grant.getString("subjectId"))
                && controller.coreRevision == session.revision;
    }

    /**
     * Applies the same comparison as isGrantCurrent to the incoming reattach request rather than
     * to a returned grant, so reattachController can choose its path before calling either client.
     */
    public boolean isOwnerGrantCurrent(JSONObject request) throws JSONException {
        String sessionId = request.getString("businessSessionId");
        BusinessSession session = sessionRegistry.readSnapshot(sessionId);
        ControllerAccess controller = sessionRegistry.readController(
                sessionId,
                request.getString("controllerId")
        );
        return session.isActive()
                && session.generation == request.getLong("receiverGeneration")
                && controller.isActive()
                && controller.accessRole == 1
                && controller.subjectId.equals(request.getString("subjectId"))
                && controller.coreRevision == session.revision;
    }

    @Override
    public void close() {
        accessLinkRuntime.close();
        if (controllerAuthority != null) {
            controllerAuthority.close();
        }
    }
}
