/*
 * Gates live audio state updates for the one armed route. arm stores the route, the seamless flag
 * and a mode, and resets the revision to 0. applyState then accepts only a strictly higher
 * revision for that route, and an equal revision succeeds only when its mode matches the stored
 * one.
 */
package exec;

import cast.route.JsonParser;

public final class AudioRouteGate {
  public long routeId;
  public boolean armed;
  public long revision;
  // 1: seamless, 2: vendor sync
  public int mode = 1;

  public synchronized void arm(long routeId, boolean seamless, boolean allowVendorSync) {
    // A negative id is stored as 0, and applyState rejects every call against 0 as stale.
    this.routeId = Math.max(0L, routeId);
    armed = seamless;
    revision = 0L;
    mode = allowVendorSync ? 2 : 1;
  }

  public synchronized JsonParser applyState(long routeId, long revision, int mode) {
    if (routeId <= 0L || routeId != this.routeId) {
      return new JsonParser(2, revision, "LIVE_AUDIO_STATE_STALE");
    }
    if (!armed) {
      return JsonParser.ofLong(revision, "LIVE_AUDIO_ROUTE_NOT_ARMED");
    }
    if (revision <= 0L) {
      return JsonParser.ofLong(revision, "LIVE_AUDIO_STATE_INVALID_REVISION");
    }

    int requestedMode = mode == 0 ? 1 : mode;
    if (revision < this.revision) {
      return new JsonParser(2, revision, "LIVE_AUDIO_STATE_STALE");
    }
    // Example: with stored revision 5 and mode 2, a repeat of revision 5 with mode 2 (or 0 mapped
    // to 1 when stored is 1) succeeds unchanged, while a different mode reports a conflict.
    if (revision == this.revision) {
      return this.mode == requestedMode
          ? new JsonParser(1, revision, "")
          : JsonParser.ofLong(revision, "LIVE_AUDIO_STATE_REVISION_CONFLICT");
    }
    this.revision = revision;
    this.mode = requestedMode;
    return new JsonParser(1, revision, "");
  }
}
