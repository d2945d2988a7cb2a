/*
 * Keeps up to 8 controller routes, indexed by controller id and by route id, queues wrapped fact
 * envelopes per route, and checks incoming controller command envelopes before handing them to a
 * CommandRouter and wrapping its reply. The two maps must stay in step: registerRoute and
 * unregisterRoute change both together, and close clears both. Every method that changes shared
 * state is synchronized, while processControllerCommand parses outside the lock and takes it three
 * times, looking the route up again each time because it may be replaced or removed in between.
 * After close, most entry points throw from ensureOpen, while unregisterRoute and drain quietly do
 * nothing.
 */
package app.gateway;

import app.access.CommandRouter;

import app.playback.BundleReader;
import app.playback.RuntimeEnums;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanGateway implements AutoCloseable {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MAX_PENDING_BYTES = 65_536;

    /**
     * Primary index, in insertion order so broadcast visits controllers in the order they were
     * first added; re-registering an existing controller replaces the value but keeps its place.
     */
    public final LinkedHashMap<String, ControllerRoute> routesByController = new LinkedHashMap<>();
    /**
     * Reverse index used by drain and by the duplicate-route check in registerRoute; it must hold
     * exactly the route ids of the routes in routesByController.
     */
    public final LinkedHashMap<String, ControllerRoute> routesByRoute = new LinkedHashMap<>();
    /**
     * Cap passed to tryEnqueue for each route's commands deque.
     */
    public final int maxPendingCommands = 64;
    public final int maxPendingEvents = 256;
    public final BundleReader sequenceRegistry = new BundleReader(10);
    public boolean closed;

    /**
     * The limit counts UTF-8 bytes, not chars: 30,000 characters that each take 3 bytes come to
     * 90,000 bytes and fail.
     */
    public static boolean isValidPayload(String payload) {
        return payload != null && payload.length() > 0 && payload.getBytes(UTF8).length <= MAX_PENDING_BYTES;
    }

    /**
     * Needs an identity object holding four short text ids, a positive receiverGeneration and
     * sequence, and a non-blank name. The fact is nested unchanged next to the route JSON and
     * controllerId. Any missing field, bad id or too-large result yields null instead of an
     * exception.
     */
    public static String wrapFact(ControllerRoute route, String factJson) {
        if (!isValidPayload(factJson)) return null;
        try {
            JSONObject fact = new JSONObject(factJson);
            JSONObject identity = fact.getJSONObject("identity");
            requireShortText(identity.getString("messageId"), "messageId");
            requireShortText(identity.getString("capabilityId"), "capabilityId");
            requireShortText(identity.getString("operationId"), "operationId");
            requireShortText(identity.getString("businessSessionId"), "businessSessionId");
            if (identity.getLong("receiverGeneration") <= 0L || identity.getLong("sequence") <= 0L
                    || fact.getString("name").trim().length() == 0) return null;
            JSONObject envelope = new JSONObject()
                    .put("profile", "runtime-controller-fact/1")
                    .put("route", route.toJson())
                    .put("controllerId", route.controllerId)
                    .put("fact", fact);
            String result = envelope.toString();
            // Wrapping adds bytes, so a fact just under the limit can still produce an envelope
            // over it.
            return isValidPayload(result) ? result : null;
        } catch (JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts only 1 to 128 chars with no whitespace anywhere: null becomes "" and fails the
     * equals test, " a" fails because trimming changed it, and "a b" fails in the loop.
     */
    public static String requireShortText(String value, String field) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.equals(value) && !trimmed.isEmpty() && trimmed.length() <= 128) {
            for (int i = 0; i < trimmed.length(); i++)
                if (Character.isWhitespace(trimmed.charAt(i))) throw new IllegalArgumentException(field + " is invalid");
            return trimmed;
        }
        throw new IllegalArgumentException(field + " is invalid");
    }

    /**
     * Returns false instead of throwing for conflicts; a bad id or a non-positive generation
     * throws.
     */
    public synchronized boolean registerRoute(long routeGeneration, String controllerId, String routeId) {
        ensureOpen();
        requireShortText(controllerId, "controllerId");
        requireShortText(routeId, "routeId");
        if (routeGeneration <= 0L) throw new IllegalArgumentException("LAN route identity is invalid");
        ControllerRoute existingController = routesByController.get(controllerId);
        if (existingController != null) {
            // An older generation never replaces a newer one.
            if (routeGeneration < existingController.generation) return false;
            // Same generation is an idempotent repeat only with the same route id; e.g. A at gen 3
            // on r1 re-registered as gen 3 on r1 returns true with no change, and as gen 3 on r2
            // returns false.
            if (routeGeneration == existingController.generation) {
                return existingController.routeId.equals(routeId)
                        && existingController.ingressKind == 1;
            }
        } else if (routesByController.size() >= 8) {
            return false;
        }
        ControllerRoute existingRoute = routesByRoute.get(routeId);
        // A route id may belong to only one controller at a time.
        if (existingRoute != null && !existingRoute.controllerId.equals(controllerId)) return false;
        // Drops the old reverse entry first, so moving A from r1 to r2 at a higher generation
        // leaves no stale r1 mapping.
        if (existingController != null) routesByRoute.remove(existingController.routeId);
        ControllerRoute route = new ControllerRoute(routeGeneration, controllerId, routeId);
        routesByController.put(controllerId, route);
        routesByRoute.put(routeId, route);
        return true;
    }

    /**
     * Removes a route only when controller id, route id and generation all match the current entry
     * with kind 1, so a caller with an older generation cannot remove a newer registration; ids
     * are trimmed but not validated.
     */
    public synchronized void unregisterRoute(long routeGeneration, String controllerId, String routeId) {
        if (closed) return;
        ControllerRoute route = findRoute(
                controllerId == null ? "" : controllerId.trim(),
                routeId == null ? "" : routeId.trim(), routeGeneration, 1);
        if (route == null) return;
        routesByController.remove(route.controllerId);
        routesByRoute.remove(route.routeId);
    }

    /**
     * Returns false for an unknown controller, an invalid fact or a full commands deque; the
     * envelope goes onto that route's commands deque.
     */
    public synchronized boolean offer(String controllerId, String eventJson) {
        ensureOpen();
        ControllerRoute route = routesByController.get(controllerId == null ? "" : controllerId.trim());
        if (route == null) return false;
        String envelope = wrapFact(route, eventJson);
        return envelope != null && route.tryEnqueue(maxPendingCommands, maxPendingEvents, envelope);
    }

    public synchronized void broadcast(String eventJson) {
        ensureOpen();
        for (ControllerRoute route : routesByController.values()) {
            // Wrapped once per route because each envelope embeds that route's own identity; a
            // route whose wrap or enqueue fails is skipped silently.
            String envelope = wrapFact(route, eventJson);
            if (envelope != null) route.tryEnqueue(maxPendingCommands, maxPendingEvents, envelope);
        }
    }

    /**
     * Removes up to maxItems from the head of the chosen deque, only when the route id and
     * generation match the current route, so a caller holding an old generation gets nothing and
     * cannot consume a newer route's items.
     */
    public synchronized List<String> drain(String routeId, long routeGeneration, boolean events, int maxItems) {
        if (closed || maxItems <= 0) return Collections.emptyList();
        ControllerRoute route = routesByRoute.get(routeId == null ? "" : routeId.trim());
        if (route == null || route.generation != routeGeneration) return Collections.emptyList();
        ArrayDeque<String> queue = events ? route.events : route.commands;
        // Sizing by the smaller value avoids a large allocation when maxItems is huge and the
        // deque holds few entries.
        List<String> result = new ArrayList<>(Math.min(maxItems, queue.size()));
        while (result.size() < maxItems && !queue.isEmpty()) result.add(queue.removeFirst());
        return Collections.unmodifiableList(result);
    }

    public String processControllerCommand(String envelopeJson, CommandRouter commandRouter) {
        if (commandRouter == null || !isValidPayload(envelopeJson)) return null;
        try {
            JSONObject envelope = new JSONObject(envelopeJson);
            String profile = envelope.optString("profile", "");
            // Only profiles route/1 and route/2 are accepted; route/1 must not carry
            // sentAtEpochMs.
            boolean v2 = "runtime-controller-route/2".equals(profile);
            if (!v2 && !"runtime-controller-route/1".equals(profile)) return null;
            if (!v2 && envelope.has("sentAtEpochMs")) return null;
            String controllerId = requireShortText(envelope.getString("controllerId"), "controllerId");
            JSONObject route = envelope.getJSONObject("route");
            String routeId = requireShortText(route.getString("routeId"), "routeId");
            long routeGeneration = route.getLong("routeGeneration");
            int ingressKind = RuntimeEnums.parseIngressKind(route.getString("ingressKind"));
            // Cheap route check before parsing the command body; the route is matched on all four
            // values, including the parsed ingress kind.
            synchronized (this) {
                ensureOpen();
                if (findRoute(controllerId, routeId, routeGeneration, ingressKind) == null) return null;
            }
            JSONObject command = envelope.getJSONObject("command");
            JSONObject identity = command.getJSONObject("identity");
            String correlationId = requireShortText(identity.getString("messageId"), "messageId");
            long sequence = identity.getLong("sequence");
            // Only V2 carries sentAtEpochMs; its deadline must fall within 60 s after it. V1 passes 0.
            long sentAtEpochMs = v2 ? envelope.getLong("sentAtEpochMs") : 0L;
            long deadlineEpochMs = command.getLong("deadlineEpochMs");
            // Example: sent 1,000,000 with deadline 1,060,000 passes, 1,060,001 fails, and a
            // deadline equal to sent fails. Version 1 skips this, and its deadline only has to
            // parse as a long.
            if (v2 && (sentAtEpochMs <= 0L || deadlineEpochMs <= sentAtEpochMs
                    || deadlineEpochMs - sentAtEpochMs > 60_000L)) return null;
            if (identity.getLong("receiverGeneration") <= 0L || sequence <= 0L
                    || identity.optString("businessSessionId", "").trim().isEmpty()
                    || command.optString("name", "").trim().isEmpty()) return null;
            long receivedAtEpochMs = System.currentTimeMillis();
            // The sequence is claimed before the router runs, so a repeated or older sequence
            // arriving meanwhile is refused; it stays used even if the reply is later dropped. A
            // re-registered route is a new object whose lastSequence restarts at 0.
            synchronized (this) {
                ensureOpen();
                ControllerRoute current = findRoute(controllerId, routeId, routeGeneration, ingressKind);
                if (current == null || sequence <= current.lastSequence) return null;
                current.lastSequence = sequence;
            }
            // Called outside the lock so routing work does not block the rest of the gateway.
            String result = commandRouter.handleCommand(controllerId, command.toString(), sentAtEpochMs, receivedAtEpochMs);
            if (!isValidPayload(result)) return null;
            // The route may have been replaced or the gateway closed while the router ran; then
            // the reply is dropped. The reply echoes the request's profile, uses its messageId as
            // correlationMessageId, and the router result must parse as a JSON object.
            synchronized (this) {
                if (closed) return null;
                ControllerRoute current = findRoute(controllerId, routeId, routeGeneration, ingressKind);
                if (current == null) return null;
                JSONObject replyEnvelope = new JSONObject()
                        .put("profile", profile)
                        .put("route", current.toJson())
                        .put("controllerId", controllerId)
                        .put("correlationMessageId", correlationId)
                        .put("result", new JSONObject(result));
                String wrapped = replyEnvelope.toString();
                return isValidPayload(wrapped) ? wrapped : null;
            }
        } catch (JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Not synchronized itself; within this class it is only called while holding the gateway lock.
     */
    public ControllerRoute findRoute(
            String controllerId, String routeId, long routeGeneration, int ingressKind) {
        ControllerRoute route = routesByController.get(controllerId);
        return route != null && route.routeId.equals(routeId)
                && route.generation == routeGeneration && route.ingressKind == ingressKind
                ? route : null;
    }

    /**
     * Marks the gateway closed and drops every route along with its queued payloads; calling it
     * again changes nothing.
     */
    @Override
    public synchronized void close() {
        closed = true;
        routesByController.clear();
        routesByRoute.clear();
    }

    public void ensureOpen() {
        if (closed) throw new IllegalStateException("Runtime LAN Gateway is closed");
    }
}
