package command;

/** A command a host hands to a view (app.capability.PlayerUiHost). */
public interface Command {
}
