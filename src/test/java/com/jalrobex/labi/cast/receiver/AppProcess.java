package com.jalrobex.labi.cast.receiver;

import app.cache.net.ReceiverRuntime;
import app.update.ConsentInitializer;
import app.update.LegalManager;
import app.update.ReceiverEnvironment;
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
}
