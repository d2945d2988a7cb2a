package window;

import app.capability.WindowState;
import cast.extension.ImageGroup;
import cast.extension.WindowSelector;

/**
 * Kind 3 (FocusImageWindow): moves the canvas focus to a window, keeping the fullscreen flags.
 * Kind 4 (ResetImageWindowViewport): puts the window's zoom back to 1, centred, keeping its fit.
 */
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
        if (kind == 4) {
            return target.updateSlotStyle(windowId, 0, 1.0F, 0.5F, 0.5F);
        }
        return target.focusWindow(windowId);
    }
}
