package app.capability;

import command.Command;
import host.HostContext;

/**
 * The player screen as the DLNA stack sees it: CastReceiver hands its PlayerView to the DLNA
 * session, which passes it on to the debug handler; the diagnostics read the UI state from it.
 * A host may also hand it commands: dispatchCommand passes a command to onCommand when
 * shouldHandle takes it (dispatch.DispatchDefaults holds the plain behaviour).
 */
public interface PlayerUiHost {
    PlaybackSnapshot2 getPlaybackUiDiagnostics();

    boolean shouldHandle(Command command);

    void onAttach(HostContext context);

    void onCommand(HostContext context, Command command);

    boolean dispatchCommand(HostContext context, Command command);
}
