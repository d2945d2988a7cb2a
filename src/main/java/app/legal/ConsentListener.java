package app.legal;

/** What the consent dialog reports: confirm, decline, and opening the agreement or the privacy policy. */
public interface ConsentListener {
    /** The user confirmed. */
    void prepare();

    /** The user declined. */
    void stop();

    /** Opens the user agreement. */
    void stepBackward();

    /** Opens the privacy policy. */
    void stepForward();
}
