package app.runtime.control;

/**
 * One controller's binding to an experience: who it is, the role it holds there, the binding
 * revision and the controller's connection generation. NONE has revision 0 and no role.
 */
public final class AudienceRoute {
    public static final AudienceRoute NONE = new AudienceRoute("", "", "", "", null, 0L, 0L);

    public final String businessSessionId;
    public final String experienceId;
    public final String controllerId;
    public final String participantId;
    public final ParticipantRole role;
    public final long audienceBindingRevision;
    public final long connectionGeneration;

    public AudienceRoute(String businessSessionId, String experienceId, String controllerId, String participantId,
            ParticipantRole role, long audienceBindingRevision, long connectionGeneration) {
        this.businessSessionId = businessSessionId;
        this.experienceId = experienceId;
        this.controllerId = controllerId;
        this.participantId = participantId;
        this.role = role;
        this.audienceBindingRevision = audienceBindingRevision;
        this.connectionGeneration = connectionGeneration;
    }
}
