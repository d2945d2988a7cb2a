package app.capability;

import command.Command;
import host.HostContext;

/**
 * A view that a host may hand commands to. dispatchCommand passes a command to onCommand when
 * shouldHandle takes it; DispatchDefaults holds the plain behaviour for implementers.
 */
public interface NamedThreadFactory {
    boolean shouldHandle(Command command);

    void onAttach(HostContext context);

    void onCommand(HostContext context, Command command);

    boolean dispatchCommand(HostContext context, Command command);
}
