package app.runtime.control;

/** Runtime Core permissions; names are the wire names. */
public enum Permission {
    CONTROLLER_MANAGE,
    EXPERIENCE_CONTROL,
    INTERACTION_SUBMIT
}
