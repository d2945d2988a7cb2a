/*
 * Callback taking a Participant; NO_OP provides a shared do-nothing instance.
 */
package app.runtime.control;

public interface ParticipantListener {
    NoOpListener NO_OP = new NoOpListener();

    void dispatchWithParticipant(Participant input);
}
