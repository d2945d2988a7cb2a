package app.cast.timer;

/**
 * The pointer overlay a CastExtension session drives (PointerOverlayView): open a session, report
 * the current one, stop one (createSession with its generation and id). DEFAULTS is the host used
 * while no overlay is attached; it refuses everything.
 */
public interface SessionHost {
    SessionHost DEFAULTS = new SessionHost() {
        @Override
        public MappingResult openSession(SessionConfig config) {
            return MappingResult.rejected("endpointUnavailable");
        }

        @Override
        public MappingResult currentSession() {
            return MappingResult.rejected("endpointUnavailable");
        }

        @Override
        public MappingResult createSession(long generation, String sessionId) {
            return MappingResult.rejected("endpointUnavailable");
        }
    };

    MappingResult openSession(SessionConfig config);

    MappingResult currentSession();

    MappingResult createSession(long generation, String sessionId);
}
