/*
 * Records the first timestamp of each named startup milestone for the newest session id and
 * returns a snapshot on demand. markEvent maps the event to a bit flag and ignores ids that are
 * non-positive or older than the current one. A newer id clears all timings first, and a time is
 * stored only the first time its flag is reached. Both audio gate events share one flag, so
 * whichever arrives first sets the gate state.
 */
package exec;

public final class StartupTimings {
  public long sessionId;
  public int reachedFlags;
  public long configReceivedUs;
  public long createStartedUs;
  public long configuredUs;
  public long startedUs;
  public long firstInputUs;
  public long firstOutputUs;
  public long firstRenderedUs;
  public String audioGateState = "none";
  public long audioGateUs;

  /**
   * Returns a distinct power of two per milestone so flags combine in reachedFlags. Both audio
   * gate outcomes return 128, and unknown or null events return 0.
   */
  public static int flagForEvent(String event) {
    if ("config_received".equals(event)) {
      return 1;
    }
    if ("create_started".equals(event)) {
      return 2;
    }
    if ("configured".equals(event)) {
      return 4;
    }
    if ("started".equals(event)) {
      return 8;
    }
    if ("first_input".equals(event)) {
      return 16;
    }
    if ("first_output".equals(event)) {
      return 32;
    }
    if ("first_rendered".equals(event)) {
      return 64;
    }
    if ("first_frame_audio_gate_ready".equals(event)) {
      return 128;
    }
    if ("first_frame_audio_gate_timeout".equals(event)) {
      return 128;
    }
    return 0;
  }

  public synchronized void markEvent(long id, long timestampUs, String event) {
    // Example: after id 5, events for id 4 are dropped and id 6 starts a fresh record.
    if (id <= 0 || id < sessionId) {
      return;
    }
    if (sessionId != id) {
      sessionId = id;
      configReceivedUs = 0;
      createStartedUs = 0;
      configuredUs = 0;
      startedUs = 0;
      firstInputUs = 0;
      firstOutputUs = 0;
      firstRenderedUs = 0;
      audioGateState = "none";
      audioGateUs = 0;
      reachedFlags = 0;
    }
    // A negative timestamp is stored as 0, which is the same as the unset value.
    long now = Math.max(0, timestampUs);
    int flag = flagForEvent(event);
    // An unknown event still switches the session above but records nothing, and a repeated
    // milestone keeps its first time.
    if (flag == 0 || (reachedFlags & flag) != 0) {
      return;
    }
    reachedFlags |= flag;
    if ("config_received".equals(event)) {
      configReceivedUs = now;
    } else if ("create_started".equals(event)) {
      createStartedUs = now;
    } else if ("configured".equals(event)) {
      configuredUs = now;
    } else if ("started".equals(event)) {
      startedUs = now;
    } else if ("first_input".equals(event)) {
      firstInputUs = now;
    } else if ("first_output".equals(event)) {
      firstOutputUs = now;
    } else if ("first_rendered".equals(event)) {
      firstRenderedUs = now;
    } else if ("first_frame_audio_gate_ready".equals(event)) {
      audioGateState = "ready";
      audioGateUs = now;
    } else if ("first_frame_audio_gate_timeout".equals(event)) {
      audioGateState = "timeout";
      audioGateUs = now;
    }
  }

  /**
   * Returns to session 0 so that any positive id is accepted next.
   */
  public synchronized void reset() {
    sessionId = 0;
    configReceivedUs = 0;
    createStartedUs = 0;
    configuredUs = 0;
    startedUs = 0;
    firstInputUs = 0;
    firstOutputUs = 0;
    firstRenderedUs = 0;
    audioGateState = "none";
    audioGateUs = 0;
    reachedFlags = 0;
  }

  /**
   * Built under the lock so that every value belongs to the same session.
   */
  public synchronized Coordinator toSnapshot() {
    return new Coordinator(
        sessionId,
        configReceivedUs,
        createStartedUs,
        configuredUs,
        startedUs,
        firstInputUs,
        firstOutputUs,
        firstRenderedUs,
        audioGateState,
        audioGateUs);
  }
}
