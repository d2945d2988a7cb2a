package dispatch;

import app.capability.PlayerUiHost;
import command.Command;
import host.HostContext;

/** The plain behaviour of a command-taking view (PlayerUiHost). */
public final class DispatchDefaults {
    private DispatchDefaults() {
    }

    /** Attaching needs nothing beyond the view's own state. */
    public static void onAttach(PlayerUiHost target, HostContext context) {
    }

    /** A command the view takes but has no handling for changes nothing. */
    public static void onCommand(PlayerUiHost target, HostContext context, Command command) {
    }

    /** Hands the command to onCommand when the view takes it; false when it does not. */
    public static boolean dispatchCommand(PlayerUiHost target, HostContext context, Command command) {
        if (!target.shouldHandle(command)) {
            return false;
        }
        target.onCommand(context, command);
        return true;
    }
}
