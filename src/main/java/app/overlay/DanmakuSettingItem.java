/*
 * Implements all eight danmaku settings in one class, chosen by kind; kinds 0–6 are explicit and
 * every other kind falls to opacity. Every method switches on kind, and step leaves the given
 * options unchanged and returns a new DanmakuOptions that differs in the one field this kind
 * controls. Enumerated settings cycle through the arrays below, toggles flip a flag, and opacity
 * moves in steps of 10 within 40–100.
 */
package app.overlay;

import app.settings.DanmakuOptions;

public final class DanmakuSettingItem implements DanmakuSetting {
    /**
     * Cycle orders used by step; stepping past either end wraps around.
     */
    public static final String[] densityLevels = {"low", "normal", "high"};
    public static final String[] areaNames = {"quarter", "half", "threeQuarter", "full"};
    public static final int[] scaleOptions = {75, 100, 125, 150};
    public static final int[] speedOptions = {50, 75, 100, 150, 200};

    private final int kind;

    /**
     * 0 density, 1 area, 2 font scale, 3 speed, 4 info card, 5 on/off, 6 sender names, anything
     * else opacity.
     */
    public DanmakuSettingItem(int kind) {
        this.kind = kind;
    }

    @Override
    public String title() {
        switch (kind) {
            case 0: return "弹幕密度";
            case 1: return "显示区域";
            case 2: return "字号缩放";
            case 3: return "弹幕速度";
            case 4: return "信息卡片";
            case 5: return "弹幕开关";
            case 6: return "显示昵称";
            default: return "弹幕透明度";
        }
    }

    @Override
    public String valueText(DanmakuOptions settings) {
        switch (kind) {
            case 0: {
                String density = settings.density;
                // Any density other than "low" or "high" is shown as standard.
                return "low".equals(density) ? "低" : "high".equals(density) ? "高" : "标准";
            }
            case 1: return areaLabel(settings.displayArea);
            case 2: return settings.fontScale + "%";
            case 3: return settings.speedFactor + "%";
            case 4: return settings.infoCard ? "开" : "关";
            case 5: return settings.enabled ? "开" : "关";
            case 6: return settings.showSender ? "开" : "关";
            default: return settings.opacity + "%";
        }
    }

    @Override
    public String labelText(DanmakuOptions settings) {
        switch (kind) {
            case 0: {
                String density = settings.density;
                return "弹幕密度：" + ("low".equals(density) ? "低" : "high".equals(density) ? "高" : "标准");
            }
            case 1: return "弹幕显示区域：" + areaLabel(settings.displayArea);
            case 2: return "字号缩放 " + settings.fontScale + "%";
            case 3: return "弹幕速度 " + settings.speedFactor + "%";
            case 4: return settings.infoCard ? "信息卡片已开启" : "信息卡片已关闭";
            case 5: return settings.enabled ? "弹幕已开启" : "弹幕已关闭";
            case 6: return settings.showSender ? "昵称显示已开启" : "昵称显示已关闭";
            default: return "弹幕透明度 " + settings.opacity + "%";
        }
    }

    @Override
    public DanmakuOptions step(DanmakuOptions settings, int direction) {
        switch (kind) {
            case 0: {
                String nextDensity = DanmakuSettingsPanel.cycleValue(densityLevels, settings.density, direction);
                return new DanmakuOptions(settings.enabled, settings.opacity, nextDensity, settings.displayArea, settings.showSender, settings.fontScale, settings.speedFactor, settings.infoCard);
            }
            case 1: {
                String nextArea = DanmakuSettingsPanel.cycleValue(areaNames, settings.displayArea, direction);
                return new DanmakuOptions(settings.enabled, settings.opacity, settings.density, nextArea, settings.showSender, settings.fontScale, settings.speedFactor, settings.infoCard);
            }
            case 2: {
                // A fontScale missing from scaleOptions is treated as index 0, so 110 stepped by
                // +1 becomes 100.
                int index = 0;
                for (int i = 0; i < scaleOptions.length; i++) {
                    if (scaleOptions[i] == settings.fontScale) {
                        index = i;
                        break;
                    }
                }
                // Adding the length keeps the index non-negative for a step of -1: index 0 gives
                // (0 - 1 + 4) % 4 = 3, which is 150.
                int nextScale = scaleOptions[(index + direction + scaleOptions.length) % scaleOptions.length];
                return new DanmakuOptions(settings.enabled, settings.opacity, settings.density, settings.displayArea, settings.showSender, nextScale, settings.speedFactor, settings.infoCard);
            }
            case 3: {
                int index = 0;
                for (int i = 0; i < speedOptions.length; i++) {
                    if (speedOptions[i] == settings.speedFactor) {
                        index = i;
                        break;
                    }
                }
                // Speed wraps the same way: 200 stepped by +1 becomes 50.
                int nextSpeed = speedOptions[(index + direction + speedOptions.length) % speedOptions.length];
                return new DanmakuOptions(settings.enabled, settings.opacity, settings.density, settings.displayArea, settings.showSender, settings.fontScale, nextSpeed, settings.infoCard);
            }
            case 4: {
                boolean enabled = !settings.infoCard;
                return new DanmakuOptions(settings.enabled, settings.opacity, settings.density, settings.displayArea, settings.showSender, settings.fontScale, settings.speedFactor, enabled);
            }
            case 5: {
                return new DanmakuOptions(!settings.enabled, settings.opacity, settings.density, settings.displayArea, settings.showSender, settings.fontScale, settings.speedFactor, settings.infoCard);
            }
            case 6: {
                boolean enabled = !settings.showSender;
                return new DanmakuOptions(settings.enabled, settings.opacity, settings.density, settings.displayArea, enabled, settings.fontScale, settings.speedFactor, settings.infoCard);
            }
            default: {
                // Opacity moves by 10 and wraps at the ends: 100 + 10 becomes 40, 40 - 10 becomes
                // 100, and 95 + 10 also becomes 40.
                int nextOpacity = settings.opacity + direction * 10;
                if (nextOpacity > 100) {
                    nextOpacity = 40;
                } else if (nextOpacity < 40) {
                    nextOpacity = 100;
                }
                return new DanmakuOptions(settings.enabled, nextOpacity, settings.density, settings.displayArea, settings.showSender, settings.fontScale, settings.speedFactor, settings.infoCard);
            }
        }
    }

    /**
     * Any unrecognised area name is labelled as full screen.
     */
    public static String areaLabel(String area) {
        if ("quarter".equals(area)) return "顶部 1/4";
        if ("half".equals(area)) return "上半屏";
        if ("threeQuarter".equals(area)) return "上 3/4 屏";
        return "全屏";
    }
}
