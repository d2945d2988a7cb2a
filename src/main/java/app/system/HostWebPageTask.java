package app.system;

import android.app.Activity;

import com.pelvilia.receiver.webpage.WebPageModule;

import java.lang.ref.WeakReference;

/** Detaches (mode {@code 0}) or attaches (any other mode) the given Activity as the
 *  web page module's host. */
public final class HostWebPageTask implements Runnable {

    public final int mode;
    public final WebPageModule module;
    public final Activity activity;

    public HostWebPageTask(WebPageModule module, Activity activity, int mode) {
        this.mode = mode;
        this.module = module;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // Only the Activity that is still the host may release it.
                if (module.hostActivity.get() == activity) {
                    module.hostActivity.clear();
                    if (module.activeChannel != null) {
                        module.activeChannel.reportError("hostDestroyed");
                    }
                }
            }
            default -> {
                // Held weakly so a finished Activity can still be collected. Any earlier host is
                // replaced without a loss report, and the session hears of the attach even when
                // the Activity is unchanged.
                module.hostActivity = new WeakReference<>(activity);
                if (module.activeChannel != null) {
                    module.activeChannel.onHostAttached();
                }
            }
        }
    }
}
