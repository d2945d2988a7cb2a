package app.capability;

/** Where a player command came from. */
public enum ControlSource {
    LOCAL_UI
}
