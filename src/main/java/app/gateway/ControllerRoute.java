/*
 * Holds one controller's route identity (controller id, route id, generation, ingress kind) and
 * two queues of pending payloads, and turns the identity into JSON. The constructor always sets
 * ingressKind to 1, so every route built here serializes as LAN_DIRECT. tryEnqueue only ever
 * appends to the commands deque.
 */
package app.gateway;

import java.util.ArrayDeque;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControllerRoute {
    public final String controllerId;
    public final String routeId;
    public final long generation;
    // 1 is a LAN-direct route, 2 a public-gateway route.
    public final int ingressKind;
    public final ArrayDeque<String> commands = new ArrayDeque<>();
    public final ArrayDeque<String> events = new ArrayDeque<>();
    /**
     * Highest command sequence accepted so far; set by LanGateway.processControllerCommand and
     * starts at 0, so a fresh route accepts any positive sequence.
     */
    public long lastSequence;

    public ControllerRoute(long generation, String controllerId, String routeId) {
        this.controllerId = controllerId;
        this.routeId = routeId;
        this.generation = generation;
        this.ingressKind = 1;
    }

    /**
     * Refuses invalid payloads (null, empty or over 65,536 UTF-8 bytes) and refuses once commands
     * holds maxCommands entries, e.g. with 64 the 65th is refused until drain removes some;
     * maxEvents takes no part.
     */
    public boolean tryEnqueue(int maxCommands, int maxEvents, String payload) {
        if (!LanGateway.isValidPayload(payload)) {
            return false;
        }
        if (commands.size() >= maxCommands) {
            return false;
        }
        commands.addLast(payload);
        return true;
    }

    public JSONObject toJson() throws JSONException {
        String ingress;
        // Kind 1 gives LAN_DIRECT, 2 gives PUBLIC_GATEWAY, and any other value throws
        // NullPointerException.
        if (ingressKind != 1) {
            if (ingressKind != 2) {
                throw new NullPointerException();
            }
            ingress = "PUBLIC_GATEWAY";
        } else {
            ingress = "LAN_DIRECT";
        }
        return new JSONObject()
                .put("routeId", routeId)
                .put("routeGeneration", generation)
                .put("ingressKind", ingress);
    }
}
