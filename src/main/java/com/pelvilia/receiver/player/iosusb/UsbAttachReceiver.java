/*
 * Broadcast receiver with two roles selected by mode. In mode 0, target is a Context and state a
 * MirrorProvider: iOS attach events start pairing or are queued while a session is active, and
 * detach events either flag the active transport's I/O as failed or cancel an in-progress pairing.
 * In other modes target is a UsbDevice and state an AtomicBoolean, set to true when the intent
 * names that same device.
 */
package com.pelvilia.receiver.player.iosusb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import app.cache.net.MirrorProvider;

public final class UsbAttachReceiver extends BroadcastReceiver {
    public final Object target;
    public final Object state;
    public final int mode;

    public UsbAttachReceiver(Object target, Object state, int mode) {
        super();
        this.mode = mode;
        this.target = target;
        this.state = state;
    }

    @Override
	public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
        final UsbDevice intentDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (!IosUsbDevices.isIosDevice(intentDevice)) {
            return;
        }
        final Context ctx = (Context) target;
        final UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }
        // The device is looked up again by name in the manager's current list: an attach needs it
        // present, a detach needs it gone.
        final UsbDevice device = usbManager.getDeviceList().get(intentDevice.getDeviceName());
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) && device != null) {
            // Keep only the newest attachment while an active session retires.
            if (IosUsbController.activeSession != null) {
                IosUsbController.pendingDevice = device;
            } else {
                IosUsbController.beginConnect(ctx, (MirrorProvider) state, device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) && device == null) {
            final MirrorHostSession detachedSession = IosUsbController.activeSession;
            if (detachedSession != null) {
                final IosUsbPlayer detachedPlayer = detachedSession.session;
                final IosUsbDevices detachedTransport =
                        detachedPlayer == null ? null : detachedPlayer.transport;
                final UsbDevice detached = detachedTransport == null
                        ? null : detachedTransport.attachedDevice;
                // Only the transport's own device, matched by id and name and before its close, is
                // failed: ioFailed is set and the worker unparked so it notices. The detach
                // returns here whether or not it matched.
                if (detachedTransport != null && !detachedTransport.closeCalled.get() && detached != null
                        && detached.getDeviceId() == intentDevice.getDeviceId()
                        && detached.getDeviceName().equals(intentDevice.getDeviceName())) {
                    detachedTransport.ioFailed = true;
                    LockSupport.unpark(detachedTransport.worker);
                }
                return;
            } else if (intentDevice.getDeviceName().equals(IosUsbController.activeDeviceName)) {
                // A detach of the device being paired bumps the generation so its pending
                // startSession calls return, then closes the pairing worker and rescans through
                // releaseSession.
                IosUsbController.generation++;
            } else {
                return;
            }
            IosUsbPairing thread = IosUsbController.connectThread;
            if (thread != null) {
                thread.close();
            }
            IosUsbController.releaseSession(ctx, (MirrorProvider) state);
        }
                break;
            default:
        final UsbDevice granted = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (granted != null && granted.getDeviceName().equals(((UsbDevice) target).getDeviceName())) {
            ((AtomicBoolean) state).set(true);
        }
                break;
        }
	}
}
