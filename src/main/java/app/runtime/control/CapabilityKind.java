package app.runtime.control;

/** The ports a capability can provide; each has at most one provider in a CapabilityRegistry. */
public enum CapabilityKind {
    CORE,
    MEDIA,
    PRESENTATION,
    INTERACTION,
    PLAY,
    PARTY,
    DISPLAY,
    PUBLISHER
}
