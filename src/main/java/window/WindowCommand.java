package window;

import app.capability.WindowState;
import cast.extension.ImageGroup;
import cast.extension.WindowSelector;

/** FocusImageWindow: moves the canvas focus to a window, keeping the fullscreen flags. */
public final class WindowCommand implements WindowSelector {
    public final int kind;
    public final String windowId;
    public final boolean flag;

    public WindowCommand(int kind, String windowId, boolean flag) {
        this.kind = kind;
        this.windowId = windowId;
        this.flag = flag;
    }

    @Override
    public WindowState select(ImageGroup target) {
        return target.focusWindow(windowId);
    }
}
