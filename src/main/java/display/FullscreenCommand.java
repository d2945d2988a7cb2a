package display;

import app.capability.WindowState;
import cast.extension.ImageGroup;
import cast.extension.WindowSelector;

/** SetImageWindowFullscreen: focuses a window and sets or clears its fullscreen flag. */
public final class FullscreenCommand implements WindowSelector {
    public final String windowId;
    public final boolean fullscreen;

    public FullscreenCommand(String windowId, boolean fullscreen) {
        this.windowId = windowId;
        this.fullscreen = fullscreen;
    }

    @Override
    public WindowState select(ImageGroup target) {
        return target.setSelectedWindow(windowId, fullscreen);
    }
}
