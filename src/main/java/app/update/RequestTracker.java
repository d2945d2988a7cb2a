/*
 * Tracks at most one permission request at a time for its owner, using state 1 for idle and 2 for
 * in progress. begin looks up the current status code and either reports an immediate result to
 * the owner or records the request, gives it a new sequence number and asks the owner to show a
 * rationale. finish clears the state before reporting the result.
 */
package app.update;

public final class RequestTracker {
    public int requestId;
    public int state;
    public int sequence;
    public int nextId;
    public int retryCount;
    public boolean done;
    public final CastSettingsController owner;

    public RequestTracker(CastSettingsController owner) {
        state = 1;
        nextId = 1;
        this.owner = owner;
    }

    public final boolean begin(int kind) {
        // Refuses kind 0, a second request while one is in progress, and calls made before the
        // runtime is ready.
        if (kind == 0 || state != 1 || !owner.activity.isRuntimeReady()) return false;
        int known = 4;
        // If the lookup throws, known stays 4 and the request is reported with result 5.
        try { known = owner.activity.permissionStatusCode(kind); }
        catch (Throwable ignored) {}
        if (known == 5) { owner.onPermissionResult(kind, 6); return false; }
        if (known == 1) { owner.onPermissionResult(kind, 2); return false; }
        if (known == 4) { owner.onPermissionResult(kind, 5); return false; }
        // After nextId overflows to a non-positive value it is reset to 1, so sequence numbers
        // stay positive.
        requestId = kind; state = 2; sequence = nextId++; if (nextId <= 0) nextId = 1; retryCount = 0; done = false;
        owner.showPermissionRationale(kind, sequence);
        return true;
    }

    /**
     * Maps as begin does, except that a held permission (1) gives 1, GRANTED: this runs after the
     * prompt was answered. Any code other than 1, 4 or 5 gives 3.
     */
    public final int queryState() { int known = 4; try { known = owner.activity.permissionStatusCode(requestId); } catch (Throwable ignored) {} return known == 1 ? 1 : (known == 5 ? 6 : (known == 4 ? 5 : 3)); }
    /**
     * Clearing the state before the callback lets the owner start a new request from inside
     * onPermissionResult.
     */
    public final void finish(int result) { int kind = requestId; reset(); if (kind != 0) owner.onPermissionResult(kind, result); }
    public final void reset() { requestId = 0; state = 1; sequence = 0; retryCount = 0; done = false; }
}
