package fit;

import app.capability.WindowState;
import cast.extension.ImageGroup;
import cast.extension.WindowSelector;

/** The fit action: a window's fit mode, zoom and centre; fit mode 0 or a null value keeps the current one. */
public final class FitCommand implements WindowSelector {
    public final String windowId;
    public final int fitMode;
    public final Float zoom;
    public final Float centerX;
    public final Float centerY;

    public FitCommand(String windowId, int fitMode, Float zoom, Float centerX, Float centerY) {
        this.windowId = windowId;
        this.fitMode = fitMode;
        this.zoom = zoom;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public WindowState select(ImageGroup target) {
        return target.updateSlotStyle(windowId, fitMode, zoom, centerX, centerY);
    }
}
