/*
 * Serves debug POST routes that inject or clear faults on a PlayerHandle, such as stopping the
 * SSDP publisher, releasing the multicast lock, or setting failure sample counters and a health
 * message. Each route writes a debug event, most also refresh the status, and the reply comes from
 * the handle's debugResponse.
 */
package cast.extension;

import app.cast.StatusSnapshot;
import http.AppInfo;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

public final class DebugFaultRouter {
  public final int kind;
  public final PlayerHandle owner;

  public DebugFaultRouter(PlayerHandle handle, int kind) {
    this.kind = kind;
    this.owner = handle;
  }

  /**
   * Every kind returns the owner's snapshot.
   */
  public StatusSnapshot statusSnapshot() {
    switch (this.kind) {
      case 1:
        return this.owner.statusSnapshot;
      default:
        return this.owner.statusSnapshot;
    }
  }

  public AppInfo handleDebugRequest(String method, String path, String params) {
    PlayerHandle playerHandle = this.owner;
    // The method check comes first, so a non-POST request to an unknown path gets 405, not 404.
    if (!"POST".equals(method)) {
      return new AppInfo(405, "Method Not Allowed", "application/json; charset=utf-8",
          DebugHttpHandler.errorJson("METHOD_NOT_ALLOWED", "Only POST is supported."));
    }
    if ("/debug/dlna/reconcile".equals(path)) {
      String reason = PlayerHandle.queryParam(params, "reason");
      // queryParam must return non-null here; an empty reason becomes debug-reconcile.
      if (reason.length() == 0) {
        reason = "debug-reconcile";
      }
      playerHandle.reconcile(reason);
      playerHandle.eventLog.debug("dlna", "debug-reconcile", "reason=" + reason);
      return playerHandle.debugResponse("reconcile");
    } else if ("/debug/fault/stop-publisher".equals(path)) {
      SsdpPublisher ssdpPublisher = playerHandle.ssdpPublisher;
      // With no publisher there is nothing to stop, but the event, status refresh and reply still
      // happen.
      if (ssdpPublisher != null) {
        ssdpPublisher.stop("debug-fault-stop-publisher");
      }
      playerHandle.eventLog.debug("dlna", "debug-fault", "action=stop-publisher");
      playerHandle.refreshStatus();
      return playerHandle.debugResponse("stop-publisher");
    } else if ("/debug/fault/release-multicast-lock".equals(path)) {
      playerHandle.castHandler.releaseMulticastLock();
      playerHandle.eventLog.debug("dlna", "debug-fault", "action=release-multicast-lock");
      playerHandle.refreshStatus();
      return playerHandle.debugResponse("release-multicast-lock");
    } else if ("/debug/fault/empty-publication".equals(path)) {
      int samples;
      try {
        // A missing or non-numeric value makes parseInt throw, so samples falls back to 2.
        samples = Integer.parseInt(PlayerHandle.queryParam(params, "samples"));
      } catch (Exception e) {
        samples = 2;
      }
      // Clamped to 1 through 6: samples=10 stores 6, while samples=0 or -3 stores 1.
      playerHandle.emptyPublicationSamples = Math.max(1, Math.min(6, samples));
      playerHandle.eventLog.debug("dlna", "debug-fault",
          "action=empty-publication samples=" + playerHandle.emptyPublicationSamples);
      playerHandle.refreshStatus();
      return playerHandle.debugResponse("empty-publication");
    } else if ("/debug/fault/force-http-unhealthy".equals(path)) {
      if (playerHandle.httpServer != null) {
        playerHandle.httpServer.forceUnhealthy();
      }
      playerHandle.healthMessage = "Debug fault forced HTTP server unhealthy.";
      playerHandle.eventLog.debug("dlna", "debug-fault", "action=force-http-unhealthy");
      playerHandle.refreshStatus();
      return playerHandle.debugResponse("force-http-unhealthy");
    } else if ("/debug/fault/ssdp/bind-failure".equals(path)
        || "/debug/fault/ssdp/join-group-failure".equals(path)) {
      int samples;
      try {
        samples = Integer.parseInt(PlayerHandle.queryParam(params, "samples"));
      } catch (Exception e) {
        // Same parsing as above but with a default of 1; both SSDP failure routes share this
        // counter.
        samples = 1;
      }
      playerHandle.ssdpFailureSamples = Math.max(1, Math.min(6, samples));
      // Any path in this branch that does not end in bind-failure is the join-group route.
      playerHandle.healthMessage = path.endsWith("bind-failure")
          ? "Debug fault simulated SSDP bind failure."
          : "Debug fault simulated SSDP join group failure.";
      playerHandle.eventLog.debug("dlna", "debug-fault", AirPlayStatusCodes.concat("action=", path, " samples=")
          .append(playerHandle.ssdpFailureSamples).toString());
      playerHandle.refreshStatus();
      // responds with the last path segment, e.g. "bind-failure"
      return playerHandle.debugResponse(path.substring(path.lastIndexOf(47) + 1));
    } else if ("/debug/fault/recovery/clear".equals(path)) {
      // The only route that sets the counters to 0, since the others clamp to at least 1; it also
      // empties healthMessage.
      playerHandle.emptyPublicationSamples = 0;
      playerHandle.ssdpFailureSamples = 0;
      playerHandle.healthMessage = "";
      playerHandle.eventLog.debug("dlna", "debug-fault", "action=recovery-clear");
      playerHandle.refreshStatus();
      return playerHandle.debugResponse("recovery-clear");
    } else {
      // Any other POST path lands here.
      return new AppInfo(404, "Not Found", "application/json; charset=utf-8",
          DebugHttpHandler.errorJson("DEBUG_FAULT_NOT_FOUND", "Debug fault route not found."));
    }
  }
}
