/*
 * Reports the current display size in pixels as a Budget of revision, width and height. The real
 * size of the default display is tried first, then the resource DisplayMetrics. On one hardware
 * vendor a vinfo reading, cached for 5 s, replaces both when positive. The revision increases each
 * time the size differs from the last one reported, and Budget.EMPTY is returned when no positive
 * size is found.
 */
package app.cast;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import app.playback.TimedSink;
import cast.extension.Budget;
import cast.extension.DisplayResolutionReader;
import cast.extension.SnapshotSource;

public final class DisplaySizeProvider implements SnapshotSource {
    public final Object appContext;
    public final Object cache;
    public int width;
    public int height;
    /**
     * Counts size changes seen by currentSnapshot; it starts at 0 with the Context constructor.
     */
    public long revision;

    public DisplaySizeProvider(Context context) {
        this.cache = new DisplayResolutionReader();
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    @Override
    public Budget currentSnapshot() {
        int currentWidth = 0;
        int currentHeight = 0;
        try {
            Context ctx = (Context) appContext;
            WindowManager wm = ctx == null ? null : (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = wm == null ? null : wm.getDefaultDisplay();
            if (defaultDisplay != null) {
                Point realSize = new Point();
                defaultDisplay.getRealSize(realSize);
                currentWidth = realSize.x;
                currentHeight = realSize.y;
            }
        } catch (Throwable ignored) {
            // 用 0 作为默认值继续回落到 DisplayMetrics
        }
        // Falls back when the real size was unavailable or its lookup threw.
        if (currentWidth <= 0 || currentHeight <= 0) {
            Context ctx = (Context) appContext;
            if (ctx != null) {
                try {
                    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                    currentWidth = metrics.widthPixels;
                    currentHeight = ((Context) appContext).getResources().getDisplayMetrics().heightPixels;
                } catch (Throwable ignored) {
                    // 保留已有值，交由下面统一判断
                }
            }
        }
        // On this hardware, a positive vinfo reading wins over both earlier sources.
        if ("amlogic".equalsIgnoreCase(Build.HARDWARE)) {
            DisplayResolutionReader reader = (DisplayResolutionReader) cache;
            long now = SystemClock.uptimeMillis();
            TimedSink cached = reader.cachedResolution;
            Budget vinfo;
            // The cached value is used while now is before its expiry or while another thread
            // holds inProgress; only the thread that flips inProgress from false to true reads
            // vinfo.
            if (now < cached.timeOffset || !reader.inProgress.compareAndSet(false, true)) {
                vinfo = (Budget) cached.target;
            } else {
                try {
                    cached = reader.cachedResolution;
                    // Re-checked after winning the flag, since another thread may have refreshed
                    // the cache meanwhile.
                    if (now < cached.timeOffset) {
                        vinfo = (Budget) cached.target;
                    } else {
                        vinfo = reader.readVinfo();
                        // The new reading stays cached for 5000 ms from now.
                        reader.cachedResolution = new TimedSink(now + 5000L, vinfo);
                    }
                } finally {
                    reader.inProgress.set(false);
                }
            }
            if (vinfo.limit > 0 && vinfo.window > 0) {
                currentWidth = vinfo.limit;
                currentHeight = vinfo.window;
            }
        }
        if (currentWidth <= 0 || currentHeight <= 0) {
            return Budget.EMPTY;
        }
        // The revision changes only on an actual size change: 1920x1080 reported twice keeps
        // revision 1, then 1280x720 makes it 2.
        synchronized (this) {
            if (currentWidth != width || currentHeight != height) {
                width = currentWidth;
                height = currentHeight;
                revision++;
            }
            return new Budget(revision, currentWidth, currentHeight);
        }
    }

    /**
     * Builds a provider with a fixed size and revision, storing the two texts in appContext and
     * cache with null replaced by an empty string.
     */
    public DisplaySizeProvider(int width, int height, long revision, String firstText, String secondText) {
        this.width = width;
        this.height = height;
        this.revision = revision;
        this.appContext = firstText == null ? "" : firstText;
        this.cache = secondText == null ? "" : secondText;
    }
}
