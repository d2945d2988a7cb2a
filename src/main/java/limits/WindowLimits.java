package limits;

import android.os.Build;

/**
 * How many image windows the receiver shows at once: six from API 23 on, else one (the same
 * limit the capability report announces as maxImageWindows).
 */
public final class WindowLimits {
    private WindowLimits() {
    }

    public static int maxWindows() {
        return Build.VERSION.SDK_INT >= 23 ? 6 : 1;
    }

    /** The requested count within 1..max. */
    public static int clamp(int requested, int max) {
        return Math.max(1, Math.min(requested, max));
    }
}
