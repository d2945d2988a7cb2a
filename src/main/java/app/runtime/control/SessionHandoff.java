package app.runtime.control;

import java.util.List;

/** The published form of a session join handoff (profile runtime-session-join/2). */
public final class SessionHandoff {
    public final String profile;
    public final String handoffId;
    public final String businessSessionId;
    public final String experienceId;
    public final long expiresAtEpochMs;
    public final List<ParticipantRole> allowedRoles;
    public final String publisherId;
    public final String runtimeEndpoint;

    public SessionHandoff(String profile, String handoffId, String businessSessionId, String experienceId,
            long expiresAtEpochMs, List<ParticipantRole> allowedRoles, String publisherId, String runtimeEndpoint) {
        this.profile = profile;
        this.handoffId = handoffId;
        this.businessSessionId = businessSessionId;
        this.experienceId = experienceId;
        this.expiresAtEpochMs = expiresAtEpochMs;
        this.allowedRoles = allowedRoles;
        this.publisherId = publisherId;
        this.runtimeEndpoint = runtimeEndpoint;
    }
}
