/*
 * Publishes projections of a party play session to display surfaces and to controller routes, and
 * records each attempt's outcome as a JSON status string. A surface index built once at
 * construction maps each scene id to its audience definitions, keyed by "PUBLIC" or by role name.
 * requestUpdate stores the newest session id and submits a task to a single-thread executor, with
 * the scheduled flag allowing only one submission at a time. publishSession reads the session and
 * play view, then for each binding publishes the shared public projection once per experience and
 * a role-specific projection through the controller router. Embedded interaction schemas are
 * stored in the interaction engine's per-session state under that engine's lock, and close stops
 * further scheduling and shuts the executor down.
 */
package app.access;

import app.playback.RuntimeEnums;

import R.RuntimeCoreHandler;
import app.party.PartyConfigs;
import app.party.PartyRuntime;
import app.runtime.control.AudienceRoute;
import app.runtime.control.BusinessSession;
import app.runtime.control.ControllerAccess;
import app.runtime.control.ParticipantRole;
import app.runtime.control.Permission;
import app.runtime.control.ProjectionRequest;
import app.session.InteractionEngine;
import app.session.SessionIndex;
import app.session.Snapshot;
import app.task.RuntimeStateHolder;
import app.cast.timer.DispatchTask;
import com.pelvilia.receiver.screenruntime.display.RuntimeSurfaceEngine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PartyProjectionPublisher implements AutoCloseable {
    /**
     * Upper bound on characters kept from exception messages written into the status JSON;
     * truncateMessage cuts anything longer.
     */
    private static final int MAX_MESSAGE_LENGTH = 256;

    public final RuntimeCoreHandler sessions;
    public final InteractionEngine surfaceRegistry;
    public final CommandRouter controllerRouter;
    public final DisplayHolder projectionService;
    public final RuntimeStateHolder privateViewSource;
    public final JSONObject surfaceIndex;
    public final ThreadPoolExecutor executor;
    /**
     * Newest requested session id; each request overwrites it, so a burst of requests collapses to
     * the last id. close resets it to null.
     */
    public final AtomicReference<String> pendingSessionId = new AtomicReference<>();
    /**
     * True from the moment startWorker claims submission, so concurrent callers submit at most one
     * task; cleared again when the executor rejects the task.
     */
    public final AtomicBoolean scheduled = new AtomicBoolean(false);
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Serialized outcome of the last publishSession; volatile so other threads see the whole
     * newest string. Stays NOT_PUBLISHED until a publish completes.
     */
    public volatile String statusJson = "{\"status\":\"NOT_PUBLISHED\"}";

    public PartyProjectionPublisher(RuntimeCoreHandler sessions, InteractionEngine surfaceRegistry,
                                    CommandRouter controllerRouter, RuntimeSurfaceEngine display,
                                    PartyRuntime playRuntime) {
        this.sessions = sessions;
        this.surfaceRegistry = surfaceRegistry;
        this.controllerRouter = controllerRouter;
        this.projectionService = new DisplayHolder(display);
        // The publish methods cast this holder's payload back to PartyRuntime to reach the play
        // runtime's public, host and participant views.
        this.privateViewSource = new RuntimeStateHolder(15, playRuntime);
        StringBuilder manifestJson = new StringBuilder();
        manifestJson.append(PartyConfigs.surfaceJson[0]);
        // Only the first entry of PartyConfigs.surfaceJson is indexed; a malformed manifest or a
        // duplicated audience makes the constructor throw IllegalArgumentException.
        this.surfaceIndex = buildSurfaceIndex(manifestJson.toString());
        // One thread with a queue of one; under AbortPolicy a submission beyond one running and
        // one queued task throws RejectedExecutionException, which startWorker catches.
        this.executor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), new RuntimeThreadFactory(0), new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Produces {sceneId: {audienceKey: definition}}. Example: a scene holding a PUBLIC definition
     * and a HOST-role definition yields keys "PUBLIC" and "HOST"; a second HOST definition in that
     * scene throws. A repeated sceneId replaces the earlier scene's map, since put overwrites.
     */
    private static JSONObject buildSurfaceIndex(String manifestJson) {
        try {
            JSONObject index = new JSONObject();
            JSONArray scenes = new JSONObject(manifestJson).getJSONArray("scenes");
            for (int sceneIndex = 0; sceneIndex < scenes.length(); sceneIndex++) {
                JSONObject scene = scenes.getJSONObject(sceneIndex);
                JSONObject audiences = new JSONObject();
                JSONArray definitions = scene.getJSONArray("definitions");
                for (int definitionIndex = 0; definitionIndex < definitions.length(); definitionIndex++) {
                    JSONObject definition = definitions.getJSONObject(definitionIndex);
                    JSONObject audience = definition.getJSONObject("audience");
                    // Non-PUBLIC kinds are keyed by their role string, which
                    // publishRouteProjection later looks up by ParticipantRole name.
                    String key = "PUBLIC".equals(audience.getString("kind"))
                            ? "PUBLIC"
                            : audience.getString("role");
                    if (audiences.has(key)) {
                        throw new IllegalArgumentException("Party Surface audience is duplicated");
                    }
                    audiences.put(key, definition);
                }
                index.put(scene.getString("sceneId"), audiences);
            }
            return index;
        } catch (JSONException error) {
            throw new IllegalArgumentException("Party Surface sidecar is invalid", error);
        }
    }

    public void requestUpdate(String businessSessionId) {
        // Null, empty and after-close ids are dropped silently; otherwise the id replaces any
        // earlier pending one before a worker is started.
        if (businessSessionId == null || businessSessionId.length() == 0 || closed.get()) {
            return;
        }
        pendingSessionId.set(businessSessionId);
        startWorker();
    }

    @Override
    public synchronized void close() {
        // compareAndSet makes close idempotent: only the first call clears the pending id and
        // interrupts the worker through shutdownNow.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        pendingSessionId.set(null);
        executor.shutdownNow();
    }

    public void startWorker() {
        // The flag is claimed before submission, so a caller losing the compareAndSet returns and
        // relies on the task already scheduled.
        if (closed.get() || !scheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(new DispatchTask(8, this));
        } catch (RejectedExecutionException error) {
            scheduled.set(false);
        }
    }

    /**
     * Synchronized, so publishes never interleave with each other or with close; every return path
     * writes statusJson before leaving.
     */
    public synchronized void publishSession(String businessSessionId) {
        JSONObject status = new JSONObject();
        try {
            BusinessSession session = sessions.readSnapshot(businessSessionId);
            status.put("businessSessionId", businessSessionId);
            status.put("coreRevision", session.revision);
            // An inactive session stops before any play view is read; the status still carries the
            // session id and core revision.
            if (!session.isActive()) {
                status.put("status", "SESSION_INACTIVE");
                statusJson = status.toString();
                return;
            }
            JSONObject playView = new JSONObject(
                    ((PartyRuntime) privateViewSource.payload).playRuntime.publicView(businessSessionId));
            // Missing fields fall back to "" and 0; a revision of 0 always ends in the early
            // return below.
            String sceneId = playView.optString("currentSceneId", "");
            long playRevision = playView.optLong("revision", 0L);
            status.put("sceneId", sceneId);
            status.put("playRevision", playRevision);
            JSONObject sceneDefinitions = surfaceIndex.optJSONObject(sceneId);
            // The scene check wins: an unknown scene with revision 0 reports
            // SCENE_WITHOUT_SURFACES, not PLAY_REVISION_UNAVAILABLE.
            if (sceneDefinitions == null || playRevision <= 0L) {
                status.put("status", sceneDefinitions == null
                        ? "SCENE_WITHOUT_SURFACES"
                        : "PLAY_REVISION_UNAVAILABLE");
                statusJson = status.toString();
                return;
            }
            // Experience ids whose public projection was already attempted this pass; add returns
            // false for repeats, so each experience gets one attempt even when that attempt
            // failed.
            Set<String> publicPublications = new HashSet<>();
            List<AudienceRoute> bindings = surfaceRegistry.listBindings(businessSessionId);
            status.put("bindingCount", bindings.size());
            JSONArray routes = new JSONArray();
            int routesPublished = 0;
            int publicSurfaces = 0;
            for (AudienceRoute binding : bindings) {
                JSONObject route = new JSONObject().put("role", binding.role.name());
                // Bindings with a non-positive audience revision are skipped and get no route
                // entry, although bindingCount still counts them.
                if (binding.audienceBindingRevision <= 0L) {
                    continue;
                }
                try {
                    // If the public projection throws, the route projection for this binding is
                    // skipped and the route is reported FAILED; later bindings of the same
                    // experience do not retry the public one.
                    if (publicPublications.add(binding.experienceId)) {
                        publishPublicProjection(session, binding, sceneDefinitions, playView);
                        publicSurfaces++;
                    }
                    publishRouteProjection(session, binding, sceneDefinitions, playView);
                    route.put("status", "PUBLISHED");
                    routesPublished++;
                } catch (JSONException | IllegalArgumentException | IllegalStateException error) {
                    route.put("status", "FAILED");
                    route.put("errorType", error.getClass().getSimpleName());
                    route.put("message", truncateMessage(error.getMessage()));
                }
                routes.put(route);
            }
            // Example: three bindings, one skipped, one published, one failed, gives PUBLISHED
            // with routeProjectionCount 1 and two entries in routes.
            status.put("status", routesPublished > 0 ? "PUBLISHED" : "NO_ROUTE_PUBLISHED");
            status.put("publicProjectionCount", publicSurfaces);
            status.put("routeProjectionCount", routesPublished);
            status.put("routes", routes);
        } catch (JSONException | IllegalArgumentException | IllegalStateException error) {
            try {
                status.put("status", "FAILED");
                status.put("errorType", error.getClass().getSimpleName());
                status.put("message", truncateMessage(error.getMessage()));
            } catch (JSONException ignored) {
                // If even the error fields cannot be written, an empty object is published instead
                // of a partial status.
                status = new JSONObject();
            }
        }
        statusJson = status.toString();
    }

    /**
     * Returns without output when the scene has no PUBLIC definition; the context is built without
     * controller access, so it carries no subject, role or permissions. A response lacking a
     * "projection" object throws JSONException.
     */
    public void publishPublicProjection(BusinessSession session, AudienceRoute route,
                                        JSONObject sceneDefinitions,
                                        JSONObject playView) throws JSONException {
        JSONObject definition = sceneDefinitions.optJSONObject("PUBLIC");
        if (definition == null) {
            return;
        }
        JSONObject authority = buildContext(
                session, route, definition, playView, "PUBLIC", null);
        String request = new JSONObject()
                .put("definition", definition)
                .put("context", authority)
                .put("publicView", playView)
                .toString();
        String response = projectionService.display.projectPlay(request);
        String projection = new JSONObject(response).getJSONObject("projection").toString();
        applyProjectionEnvelope(projection);
    }

    public void publishRouteProjection(BusinessSession session, AudienceRoute route,
                                       JSONObject sceneDefinitions,
                                       JSONObject playView) throws JSONException {
        // Looks the role up by enum name, matching the role-string keys built by
        // buildSurfaceIndex.
        JSONObject definition = sceneDefinitions.optJSONObject(route.role.name());
        if (definition == null) {
            return;
        }
        // Each of the three checks below throws IllegalStateException, which publishSession
        // records as a FAILED route.
        ControllerAccess access = sessions.readController(
                session.sessionId, route.controllerId);
        if (!access.isActive()) {
            throw new IllegalStateException("controller access unavailable");
        }
        // Access must carry the same core revision as the snapshot read at the start of this
        // publish, so access read after a session change is refused.
        if (access.coreRevision != session.revision) {
            throw new IllegalStateException("controller access core revision is stale");
        }
        if (access.subjectId.length() == 0) {
            throw new IllegalStateException("controller subject identity is unavailable");
        }
        // HOST gets the host view; every other role gets the participant view for the route's
        // participantId.
        JSONObject privateView = route.role == ParticipantRole.HOST
                ? new JSONObject(((PartyRuntime) privateViewSource.payload).playRuntime.hostView(session.sessionId))
                : new JSONObject(((PartyRuntime) privateViewSource.payload).playRuntime.participantView(
                session.sessionId, route.participantId));
        JSONObject authority = buildContext(
                session, route, definition, playView, route.role.name(), access);
        JSONObject request = new JSONObject()
                .put("definition", definition)
                .put("context", authority)
                .put("publicView", playView);
        request.put("privateView", privateView);
        String responseJson = projectionService.display.projectPlay(request.toString());
        JSONObject response = new JSONObject(responseJson);
        // The schema is stored before the controller publish, so a rejected schema means the
        // controller never receives this projection.
        publishEmbeddedSchema(session, response.optJSONObject("interactionSchema"));
        String projection = response.getJSONObject("projection").toString();
        // A false return from the router is turned into an exception so the route is counted as
        // FAILED.
        if (!controllerRouter.publishSurfaceProjection(route.controllerId,
                new JSONObject()
                        .put("definition", definition)
                        .put("authority", authority)
                        .put("projection", new JSONObject(projection))
                        .toString())) {
            throw new IllegalStateException("Surface Controller route rejected the projection");
        }
    }

    /**
     * A null schema is not an error. Otherwise storing requires an open engine and a session still
     * active with the same generation as the snapshot this publish used.
     */
    private void publishEmbeddedSchema(BusinessSession session, JSONObject schema) {
        if (schema == null) {
            return;
        }
        InteractionEngine engine = surfaceRegistry;
        String sessionId = session.sessionId;
        long generation = session.generation;
        String schemaJson = schema.toString();
        boolean accepted = false;
        synchronized (engine) {
            if (!engine.closed) {
                BusinessSession current = engine.businessSessions.readSnapshot(InteractionEngine.normalizeSessionId(sessionId));
                if (current.isActive() && current.generation == generation) {
                    try {
                        Snapshot parsed = InteractionEngine.parseSchema(new JSONObject(schemaJson));
                        // New session entries are capped at 8; an existing entry from a different
                        // generation blocks storing rather than being replaced.
                        SessionIndex sessionSchemas = (SessionIndex) engine.sessionStates.get(current.sessionId);
                        boolean usable = true;
                        if (sessionSchemas == null) {
                            // At most 8 sessions keep schemas at a time.
                            if (engine.sessionStates.size() >= 8) {
                                usable = false;
                            } else {
                                sessionSchemas = new SessionIndex(generation, current.sessionId);
                                engine.sessionStates.put(sessionSchemas.owner, sessionSchemas);
                            }
                        } else if (sessionSchemas.epoch != generation) {
                            usable = false;
                        }
                        if (usable) {
                            Snapshot existing = (Snapshot) sessionSchemas.waiters.get(parsed.label);
                            // Each label keeps its highest size. Example with existing size 3:
                            // size 2 is rejected, size 3 with the same mimeType is accepted
                            // without replacing, size 4 replaces it. New labels are stored only
                            // while the session holds fewer than 32.
                            if (existing == null || parsed.size >= existing.size) {
                                if (existing != null && parsed.size == existing.size) {
                                    // Same revision is only accepted when its content is unchanged.
                                    accepted = existing.mimeType.equals(parsed.mimeType);
                                } else if (existing != null || sessionSchemas.waiters.size() < 32) {
                                    sessionSchemas.waiters.put(parsed.label, parsed);
                                    accepted = true;
                                }
                            }
                        }
                    } catch (JSONException | IllegalArgumentException ignored) {
                    }
                }
            }
        }
        // Every refusal path, including a closed engine, a changed generation, the capacity limits
        // and parse failures, ends here.
        if (!accepted) {
            throw new IllegalStateException("Surface Interaction schema was rejected");
        }
    }

    /**
     * Applies under the display engine's lock, so this apply call never runs concurrently with
     * another caller holding the same lock.
     */
    private void applyProjectionEnvelope(String projectionEnvelopeJson) {
        RuntimeSurfaceEngine engine = projectionService.display;
        synchronized (engine) {
            int outcome = engine.applyProjection(new ProjectionRequest(projectionEnvelopeJson, 0)).outcome;
            String outcomeName;
            // Codes 1 to 4 map to outcome names; any other code throws NullPointerException, which
            // publishSession does not catch, so it propagates out of the publish.
            switch (outcome) {
                case 1:
                    outcomeName = "APPLIED";
                    break;
                case 2:
                    outcomeName = "DUPLICATE";
                    break;
                case 3:
                    outcomeName = "STALE";
                    break;
                case 4:
                    outcomeName = "REVISION_GAP";
                    break;
                default:
                    throw new NullPointerException();
            }
            RuntimeEnums.parseEngineApplyOutcome(outcomeName);
        }
    }

    /**
     * flowRevision and projectionRevision both take the play view's revision; for revision 7 both
     * read 7. getLong and getString throw JSONException when those fields are missing.
     */
    public static JSONObject buildContext(BusinessSession session, AudienceRoute route,
                                          JSONObject definition,
                                          JSONObject playView, String audience,
                                          ControllerAccess access) throws JSONException {
        long revision = playView.getLong("revision");
        JSONObject scope = new JSONObject()
                .put("businessSessionId", session.sessionId)
                .put("receiverGeneration", session.generation)
                .put("experienceId", route.experienceId)
                .put("flowRevision", revision)
                .put("sceneId", playView.getString("currentSceneId"))
                .put("surfaceId", definition.getString("surfaceId"))
                .put("projectionRevision", revision)
                .put("audienceBindingRevision", route.audienceBindingRevision);
        JSONObject authority = new JSONObject()
                .put("identity", scope)
                .put("audience", audience)
                .put("effectivePermissions", new JSONArray())
                .put("capabilities", new JSONArray())
                .put("locale", "zh-CN")
                .put("orientation", "AUTO");
        // getJSONArray returns the array already placed in authority, so the permission names
        // added below appear there directly; participantId is added only for non-HOST roles.
        if (access != null) {
            authority.put("subjectId", access.subjectId);
            ParticipantRole role = route.role;
            authority.put("experienceRole", role.name());
            if (role != ParticipantRole.HOST) {
                authority.put("participantId", route.participantId);
            }
            JSONArray permissions = authority.getJSONArray("effectivePermissions");
            for (Permission permission : access.effectivePermissions) {
                permissions.put(permission.name());
            }
        }
        return authority;
    }

    /**
     * Null becomes "" so the status never holds a null message; a 300-character message keeps its
     * first 256 characters.
     */
    public static String truncateMessage(String value) {
        if (value == null) {
            return "";
        }
        return value.length() > MAX_MESSAGE_LENGTH
                ? value.substring(0, MAX_MESSAGE_LENGTH)
                : value;
    }
}
