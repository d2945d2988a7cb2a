package command;

/** A command a host hands to a view (app.capability.NamedThreadFactory). */
public interface Command {
}
