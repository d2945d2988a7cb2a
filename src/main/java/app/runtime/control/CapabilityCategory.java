package app.runtime.control;

public enum CapabilityCategory {
    RUNTIME,
    C,
    INTERACTION,
    PLAYBACK,
    SURFACE
}
