package app.runtime.control;

/** The listener that ignores every participant fact (ParticipantListener.NO_OP). */
public final class NoOpListener implements ParticipantListener {
    @Override
    public void dispatchWithParticipant(Participant input) {
    }
}
