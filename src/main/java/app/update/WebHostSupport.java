package app.update;

import android.app.Activity;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.playback.ComponentHolder;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import com.pelvilia.receiver.webpage.WebPageModule;

/**
 * Which playback screen currently hosts web-page and overlay messages, held weakly so a closed
 * screen is never kept alive: the resumed screen (currentHost), the screen messages go to
 * (playerRef), and the window whose overlay holder is current (hostRef, host).
 */
public final class WebHostSupport {
    public static WeakReference<PlaybackActivity> currentHost = new WeakReference<>(null);
    public static WeakReference<Activity> playerRef = new WeakReference<>(null);
    public static WeakReference<Window> hostRef = new WeakReference<>(null);
    public static ComponentHolder host;
    /** Calls waiting for a host; dropped when the host pauses. */
    public static final ArrayList<Runnable> pendingCalls = new ArrayList<>();

    private WebHostSupport() {}

    /**
     * attachHost makes the screen the target of messages and the web-page module's host; detachHost
     * of that screen drops it and its overlay, and the module lets it go.
     */
    public static void notifyHost(String event, PlaybackActivity activity) {
        WebPageModule module = WebPageModule.instance;
        if (module != null && "attachHost".equals(event)) module.attachHost(activity);
        if (module != null && "detachHost".equals(event)) module.detachHost(activity);
        if ("attachHost".equals(event)) {
            playerRef = new WeakReference<Activity>(activity);
            ArrayList<Runnable> calls = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
            for (Runnable call : calls) call.run();
        } else if ("detachHost".equals(event) && playerRef.get() == activity) {
            playerRef.clear();
            if (host != null) host.detachView();
            host = null;
            hostRef.clear();
        }
    }
}
