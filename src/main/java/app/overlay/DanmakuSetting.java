/*
 * Describes one adjustable danmaku option: its title, its value and label for given options, and a
 * step that returns new options.
 */
package app.overlay;

import app.settings.DanmakuOptions;

public interface DanmakuSetting {
    String title();
    String valueText(DanmakuOptions settings);
    String labelText(DanmakuOptions settings);
    DanmakuOptions step(DanmakuOptions settings, int direction);
}
