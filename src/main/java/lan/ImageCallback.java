package lan;

import android.os.Handler;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * An image that is refreshed while a receiver view lives: app.cast.timer.DispatchTask kind 7 calls
 * updateImage and reposts itself on mainHandler every 250 ms until receiverView is gone. The view
 * is held weakly so the refresh does not keep it alive.
 */
public abstract class ImageCallback {
    public final WeakReference<ViewGroup> receiverView;
    public final Handler mainHandler;

    protected ImageCallback(ViewGroup receiverView, Handler mainHandler) {
        this.receiverView = new WeakReference<>(receiverView);
        this.mainHandler = mainHandler;
    }

    public abstract void updateImage();
}
