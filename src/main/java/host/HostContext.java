package host;

/** The host a view is attached to when it takes commands (app.capability.PlayerUiHost). */
public interface HostContext {
}
