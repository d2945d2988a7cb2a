package app.settings;

/**
 * Danmaku overlay settings. Immutable: a change builds a new instance and swaps it into the
 * LoadLimiter, and readers compare options by reference.
 * showNickname, cardEnabled, speedPercent and fraction are the names other callers read for
 * showSender, infoCard, speedFactor and displayArea.
 */
public final class DanmakuOptions {
    public static final DanmakuOptions DEFAULT =
            new DanmakuOptions(true, 100, "normal", "full", true, 100, 100, true);

    public final boolean enabled;
    /** Percent, 40..100. */
    public final int opacity;
    /** low, normal or high. */
    public final String density;
    /** quarter, half, threeQuarter or full. */
    public final String displayArea;
    public final boolean showSender;
    /** Percent: 75, 100, 125 or 150. */
    public final int fontScale;
    /** Percent: 50, 75, 100, 150 or 200. */
    public final int speedFactor;
    public final boolean infoCard;
    public final boolean showNickname;
    public final boolean cardEnabled;
    public final int speedPercent;
    public final String fraction;

    public DanmakuOptions(boolean enabled, int opacity, String density, String displayArea,
            boolean showSender, int fontScale, int speedFactor, boolean infoCard) {
        this.enabled = enabled;
        this.opacity = opacity;
        this.density = density;
        this.displayArea = displayArea;
        this.showSender = showSender;
        this.fontScale = fontScale;
        this.speedFactor = speedFactor;
        this.infoCard = infoCard;
        this.showNickname = showSender;
        this.cardEnabled = infoCard;
        this.speedPercent = speedFactor;
        this.fraction = displayArea;
    }

    public static boolean isValidDisplayArea(String area) {
        return "quarter".equals(area) || "half".equals(area) || "threeQuarter".equals(area)
                || "full".equals(area);
    }

    public static boolean isValidSpeedFactor(int speedFactor) {
        return speedFactor == 50 || speedFactor == 75 || speedFactor == 100 || speedFactor == 150
                || speedFactor == 200;
    }
}
