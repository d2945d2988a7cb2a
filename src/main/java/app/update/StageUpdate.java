package app.update;

/** A change of the home stage handed to a {@link StageListener}; the listener reads what it needs from the sender. */
public interface StageUpdate {
}
