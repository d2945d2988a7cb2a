/*
 * Supplies the current Theme on demand; FocusStyleListener reads it at each focus change.
 */
package app.update;

public interface UpdateStateProvider {
    Theme getState();
}
