/*
 * Runnable with two uses chosen by mode: mode 0 starts the wired receiver by registering a
 * broadcast receiver for USB attach and detach, then connecting any iOS device already plugged in;
 * any other mode re-enters IosUsbController.releaseSession, which posts it again while a pairing
 * worker is alive.
 */
package com.pelvilia.receiver.player.iosusb;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;

import app.cache.net.MirrorProvider;
import app.cast.CastLog;
import app.system.AndroidCompat;

public final class IosUsbStartTask implements Runnable {
    public final Context context;
    public final MirrorProvider sink;
    public final int mode;

    public IosUsbStartTask(Context context, MirrorProvider sink, int mode) {
        this.mode = mode;
        this.context = context;
        this.sink = sink;
    }

    @Override
	public final void run() {
        Context ctx = context;
        MirrorProvider provider = sink;
        switch (mode) {
            case 0:
        // The started flag makes registration happen once per process; below Lollipop nothing is
        // registered and started stays false.
        if (!IosUsbController.started && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final UsbAttachReceiver receiver = new UsbAttachReceiver(ctx, provider, 0);
            final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the receiver is registered through the AndroidCompat helper
                // instead of plain registerReceiver.
                AndroidCompat.registerPublicUsbReceiver(ctx, receiver, filter);
            } else {
                ctx.registerReceiver(receiver, filter);
            }
            IosUsbController.started = true;
            CastLog log = MirrorLog.log;
            log.debug("ios-usb", "attach-receiver-registered", "");
            // Devices attached before registration sent no broadcast to this receiver, so the
            // current list is scanned once.
            IosUsbController.connectFirstSupported(ctx, provider, 1);
        }
                break;
            default:
        IosUsbController.releaseSession(ctx, provider);
                break;
        }
    }
}
