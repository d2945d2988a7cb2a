package app.capability;

/**
 * The player screen as the DLNA stack sees it: CastReceiver hands its PlayerView to the DLNA
 * session, which passes it on to the debug handler; the diagnostics read the UI state from it.
 */
public interface PlayerUiHost {
    PlaybackSnapshot2 getPlaybackUiDiagnostics();
}
