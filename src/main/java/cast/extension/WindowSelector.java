package cast.extension;

import app.capability.WindowState;

/**
 * One image-canvas window change (focus, fullscreen, fit) applied by
 * CastExtensionService.applyImageCanvas to a copy of the canvas; returns the window it changed.
 */
public interface WindowSelector {
    WindowState select(ImageGroup target);
}
