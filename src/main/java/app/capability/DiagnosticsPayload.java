package app.capability;

/** The playback diagnostics carried by a telemetry entry. */
public final class DiagnosticsPayload {
    public final PlaybackConfig diagnostics;

    public DiagnosticsPayload(PlaybackConfig diagnostics) {
        this.diagnostics = diagnostics;
    }
}
