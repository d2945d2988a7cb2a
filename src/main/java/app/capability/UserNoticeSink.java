/*
 * Shows an overlay message in a window; DEFAULT_INSTANCE is one shared PlayerBundleFactory built
 * with argument 4.
 */
package app.capability;

import android.view.Window;
import playback.events.PlayerBundleFactory;
import app.task.OverlayMessage;

public interface UserNoticeSink {
    public static final PlayerBundleFactory DEFAULT_INSTANCE = new PlayerBundleFactory(4);

    void show(OverlayMessage overlayMessage, Window window);
}
