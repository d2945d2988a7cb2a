package app.runtime.control;

/** A controller's role inside an experience; names are the wire names. */
public enum ParticipantRole {
    HOST,
    PLAYER,
    AUDIENCE
}
