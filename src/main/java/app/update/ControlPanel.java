package app.update;

/** Whether a control panel covers the home stage. */
public final class ControlPanel {
    public boolean visible;
}
