package com.jalrobex.labi.cast.receiver;

import app.cache.net.ReceiverRuntime;
import app.update.ConsentInitializer;
import app.update.LegalManager;
import app.update.ReceiverEnvironment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.pelvilia.receiver.player.iosusb.IosUsbController;

/**
 * What a test that ran the app leaves in this JVM and what on a device goes with the app's process: its receiver,
 * its consent state, its USB attach receiver and its AirPlay mirror host. The next test starts as a new process would.
 */
public final class AppProcess {

    private AppProcess() {
    }

    public static void reset() {
        ReceiverRuntime.INSTANCE.release();
        // Later tests start unaccepted.
        LegalManager.manager = null;
        LegalManager.cache = null;
        ConsentInitializer.initStarted.set(false);
        // The next test's app registers its own USB attach receiver.
        IosUsbController.started = false;
        if (ReceiverEnvironment.launcher != null) ReceiverEnvironment.launcher.close();
        ReceiverEnvironment.launcher = null;
    }

    /** The view under view that shows text (a dialog's button, a menu row), or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
