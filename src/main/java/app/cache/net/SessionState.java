/*
 * Immutable per-session presentation record, advanced by building new copies. Each with- or
 * show-style method combines the current values with its arguments, usually a ReceiverState, and
 * returns a new SessionState. matchesSession compares deviceId and positionMs with sessionId and
 * generation to decide whether the incoming state belongs to the same session, and that decides
 * which counters and timestamps carry over. EMPTY is the blank starting value.
 */
package app.cache.net;

import app.capability.MediaType;
import app.capability.PlaybackSnapshot2;

/** Immutable record of the current session's presentation state. */
public final class SessionState {
    public final String deviceId;
    public final long positionMs;
    public final MediaType playerState;
    public final boolean connected;
    public final boolean shellVisible;
    public final boolean overlayShown;
    public final boolean interactive;
    public final int attempts;
    public final int failures;
    public final long lastSeenMs;
    public final long startedMs;
    public final long endedMs;
    public final int slots;
    public final long durationMs;
    public final String detail;

    /**
     * Parameters map by position, several under other names: durationMs fills positionMs; starts
     * and ends fill attempts and failures; joinedMs, lastMs and seenMs fill lastSeenMs, startedMs
     * and endedMs; prepared fills slots; interactiveMs fills durationMs. Negative counts and times
     * clamp to 0, a null type becomes UNKNOWN, null strings become empty, and slots of 0 becomes
     * 1.
     */
    public SessionState(String deviceId, long durationMs, MediaType type, boolean connected, boolean shellVisible, boolean overlayShown, boolean interactive, int starts, int ends, long joinedMs, long lastMs, long seenMs, int prepared, long interactiveMs, String detail) {
        this.deviceId = deviceId == null ? "" : deviceId;
        this.positionMs = Math.max(0L, durationMs);
        this.playerState = type == null ? MediaType.UNKNOWN : type;
        this.connected = connected;
        this.shellVisible = shellVisible;
        this.overlayShown = overlayShown;
        this.interactive = interactive;
        this.attempts = Math.max(0, starts);
        this.failures = Math.max(0, ends);
        this.lastSeenMs = Math.max(0L, joinedMs);
        this.startedMs = Math.max(0L, lastMs);
        this.endedMs = Math.max(0L, seenMs);
        this.slots = prepared == 0 ? 1 : prepared;
        this.durationMs = Math.max(0L, interactiveMs);
        this.detail = detail == null ? "" : detail;
    }

    /**
     * Adopts the incoming session's name, position and media type, clears the overlay and both
     * counters, and zeroes startedMs. lastSeenMs is stamped with nowMs only while the shell is
     * visible. endedMs is stamped only while the incoming state is loading. A null state is
     * treated as ReceiverState.EMPTY.
     */
    public final SessionState withSession(ReceiverState state, long nowMs, String detail) {
        ReceiverState current = state == null ? ReceiverState.EMPTY : state;
        // The incoming presented flag sets interactive and decides whether endedMs gets nowMs;
        // connected, shellVisible, slots and durationMs are kept.
        return new SessionState(
            current.sessionId,
            current.generation,
            current.media == null ? MediaType.UNKNOWN : current.media.type,
            this.connected,
            this.shellVisible,
            false,
            current.presented,
            0,
            0,
            this.shellVisible ? nowMs : 0L,
            0L,
            current.presented ? nowMs : 0L,
            this.slots,
            this.durationMs,
            detail);
    }

    /**
     * Replaces slots, durationMs and detail and keeps everything else; a limits of 0 is stored as
     * 1.
     */
    public final SessionState withLimits(int limits, long handshake, String cacheTtl) {
        return new SessionState(this.deviceId, this.positionMs, this.playerState, this.connected, this.shellVisible, this.overlayShown,
            this.interactive, this.attempts, this.failures, this.lastSeenMs, this.startedMs, this.endedMs, limits, handshake, cacheTtl);
    }

    /**
     * resolution must be non-null. The local shellVisible is written to the interactive field,
     * while the stored shellVisible, connected and lastSeenMs are kept.
     */
    public final SessionState withUiDiagnostics(ReceiverState sender, PlaybackSnapshot2 resolution, long uiSnapshotMs) {
        ReceiverState cached = sender == null ? ReceiverState.EMPTY : sender;
        boolean interactive = matchesSession(cached);
        boolean shellVisible = interactive
            ? (this.interactive || resolution.loop || cached.presented)
            : cached.presented;
        boolean overlayShown = resolution.muted;
        // When muted, width and height become the attempts and failures counts; otherwise both
        // reset to 0.
        int cacheTtl = resolution.muted ? resolution.width : 0;
        int ready = resolution.muted ? resolution.height : 0;
        // startedMs is stamped once, on the first muted snapshot while it is still 0, and is kept
        // after that.
        long seenMs = (resolution.muted && this.startedMs <= 0L)
            ? uiSnapshotMs
            : this.startedMs;
        // Example: the same session with this.interactive true and endedMs 0 gives endedMs =
        // uiSnapshotMs, and a later call keeps it; a different session that is presented stamps it
        // again.
        long attachedMs = (shellVisible && (this.endedMs <= 0L || !interactive))
            ? uiSnapshotMs
            : this.endedMs;
        long handshake = this.lastSeenMs;
        int prepared = this.slots;
        return new SessionState(cached.sessionId, cached.generation, cached.media == null ? MediaType.UNKNOWN : cached.media.type,
            this.connected, this.shellVisible, overlayShown, shellVisible,
            cacheTtl, ready, handshake, seenMs, attachedMs,
            prepared, this.durationMs,
            "ui-diagnostics");
    }

    /**
     * Clears connected, shellVisible, overlay and both counters, but keeps every timestamp.
     */
    public final SessionState withDetailReset(String detail) {
        return new SessionState(this.deviceId, this.positionMs, this.playerState, false, false, false, this.interactive, 0, 0, this.lastSeenMs, this.startedMs, this.endedMs, this.slots, this.durationMs, detail);
    }

    public final SessionState withDetail(String detail) {
        // Hides the shell only; connected, overlay, counters and timestamps are kept.
        return new SessionState(this.deviceId, this.positionMs, this.playerState, this.connected, false, this.overlayShown, this.interactive, this.attempts, this.failures, this.lastSeenMs, this.startedMs, this.endedMs, this.slots, this.durationMs, detail);
    }

    /** withDetail under the name the runtime bridge uses: hides the shell and records the reason. */
    public final SessionState withReason(String reason) {
        return withDetail(reason);
    }

    /**
     * interactive is a timestamp here, and the result is always connected. For the same session,
     * counters, timestamps, shell and overlay carry over; for another session they are zeroed,
     * except that endedMs takes the timestamp when the incoming state is presented.
     */
    public final SessionState attachPlayback(ReceiverState resolution, long interactive) {
        ReceiverState playerState = resolution == null ? ReceiverState.EMPTY : resolution;
        boolean sessionMatched = matchesSession(playerState);
        // The same session stays interactive once it has been; a new session is interactive only
        // if it is presented.
        boolean shellVisible = sessionMatched
            ? (this.interactive || playerState.presented)
            : playerState.presented;
        return new SessionState(
            playerState.sessionId,
            playerState.generation,
            playerState.media == null ? MediaType.UNKNOWN : playerState.media.type,
            true,
            sessionMatched && this.shellVisible,
            sessionMatched && this.overlayShown,
            shellVisible,
            sessionMatched ? this.attempts : 0,
            sessionMatched ? this.failures : 0,
            sessionMatched ? this.lastSeenMs : 0L,
            sessionMatched ? this.startedMs : 0L,
            sessionMatched ? this.endedMs : (shellVisible ? interactive : 0L),
            this.slots,
            this.durationMs,
            "attach-playback-host");
    }

    /**
     * Unlike attachPlayback, connected is kept, the shell is shown exactly when connected, and
     * lastSeenMs is not reset for a new session; it gets the timestamp only if connected and still
     * 0.
     */
    public final SessionState showPlaybackShell(ReceiverState resolution, long interactive) {
        ReceiverState playerState = resolution == null ? ReceiverState.EMPTY : resolution;
        boolean sessionMatched = matchesSession(playerState);
        boolean shellVisible = sessionMatched
            ? (this.interactive || playerState.presented)
            : playerState.presented;
        return new SessionState(
            playerState.sessionId,
            playerState.generation,
            playerState.media == null ? MediaType.UNKNOWN : playerState.media.type,
            this.connected,
            this.connected,
            sessionMatched && this.overlayShown,
            shellVisible,
            sessionMatched ? this.attempts : 0,
            sessionMatched ? this.failures : 0,
            this.connected && this.lastSeenMs <= 0L ? interactive : this.lastSeenMs,
            sessionMatched ? this.startedMs : 0L,
            sessionMatched ? this.endedMs : (shellVisible ? interactive : 0L),
            this.slots,
            this.durationMs,
            "playback-shell-visible");
    }

    /**
     * A null state matches only a blank record such as EMPTY; otherwise generation must equal
     * positionMs, and sessionId (null read as "") must equal deviceId.
     */
    public final boolean matchesSession(ReceiverState resolution) {
        String playerState = this.deviceId;
        long sessionMatched = this.positionMs;
        if (resolution == null) {
            return sessionMatched == 0L && playerState.length() == 0;
        }
        return sessionMatched == resolution.generation
            && playerState.equals(resolution.sessionId == null ? "" : resolution.sessionId);
    }

    /**
     * Blank record with slots 1.
     */
    public static final SessionState EMPTY = new SessionState("", 0L, MediaType.UNKNOWN, false, false, false, false, 0, 0, 0L, 0L, 0L, 1, 0L, "");
}
