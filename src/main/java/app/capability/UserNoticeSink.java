package app.capability;

import android.view.Window;
import app.compat.DefaultNoticeSink;
import app.task.OverlayMessage;

public interface UserNoticeSink {
    /**
     * One shared fallback sink, created once when the interface initializes.
     */
    public static final DefaultNoticeSink DEFAULT_INSTANCE = new DefaultNoticeSink(4);

    void show(OverlayMessage overlayMessage, Window window);
}
