/*
 * Obtains a USB device's serial number for pairing. pair loads the native bridge, then asks for
 * USB permission and polls for the answer for up to 120 seconds. It then opens the device, checks
 * the device list again and returns the device with its serial. close sets the cancelled flag and
 * interrupts the worker; throwIfCancelled checks both during the wait. The constructor creates the
 * worker thread but does not start it.
 */
package com.pelvilia.receiver.player.iosusb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import app.system.AndroidCompat;
import app.task.MultiTaskRunnable;

import app.pairing.ReportContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * iOS USB 配对：在后台线程请求 USB 权限、打开设备并读取序列号。
 */
public final class IosUsbPairing implements AutoCloseable {
    public final Thread worker;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Last phase pair entered: created, native-load, usb-permission or usb-open. It is not reset
     * when pair throws.
     */
    public String state = "created";

    public IosUsbPairing(Context context, UsbDevice device, ReportContext listener) {
        worker = new Thread(new MultiTaskRunnable(this, context, device,
                listener, 2), "IosUsbPairing");
        // Daemon, so a pairing still waiting for permission does not keep the VM from exiting.
        worker.setDaemon(true);
    }

    public void throwIfCancelled() throws InterruptedException {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("USB pairing cancelled");
        }
    }

    /**
     * Confirms that the device list still maps the same name to a device with the same id, vendor
     * and product, and that permission is still held. A device that was unplugged and reattached
     * gets a new id and fails here.
     */
    public void verifyDeviceUnchanged(UsbManager manager, UsbDevice expected)
            throws InterruptedException {
        throwIfCancelled();
        UsbDevice current = manager.getDeviceList().get(expected.getDeviceName());
        if (current == null || current.getDeviceId() != expected.getDeviceId()
                || current.getVendorId() != expected.getVendorId()
                || current.getProductId() != expected.getProductId()
                || !manager.hasPermission(current)) {
            throw new IllegalStateException("USB device or permission changed; reconnect to pair");
        }
    }

    /** 同步执行：加载 native 组件、等待 USB 权限（最多 120 秒）、打开设备并读取序列号。 */
    public EncryptedPayload pair(Context context, UsbDevice device) throws InterruptedException {
        state = "native-load";
        if (!IosUsbMuxBridge.ensureLoaded()) {
            throw new IllegalStateException("USB pairing component unavailable");
        }

        state = "usb-permission";
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null || device == null) {
            throw new IllegalStateException("USB permission unavailable");
        }
        if (!usb.hasPermission(device)) {
            AtomicBoolean rejected = new AtomicBoolean();
            UsbAttachReceiver permission = new UsbAttachReceiver(device, rejected, 1);
            IntentFilter filter = new IntentFilter("com.pelvilia.receiver.iosusb.PAIR_PERMISSION");
            if (Build.VERSION.SDK_INT >= 33) {
                AndroidCompat.registerPrivateUsbReceiver(context, permission, filter);
            } else {
                context.registerReceiver(permission, filter);
            }
            // From API 31 a PendingIntent must state its mutability; it is mutable because the USB
            // service adds extras to the broadcast.
            int flags = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // Using the device id as the request code keeps the intents of different devices
            // apart.
            PendingIntent confirmation = PendingIntent.getBroadcast(context, device.getDeviceId(),
                    new Intent("com.pelvilia.receiver.iosusb.PAIR_PERMISSION")
                            .setPackage(context.getPackageName()), flags);
            boolean granted = false;
            try {
                usb.requestPermission(device, confirmation);
                // Polls every 200 ms, so there are at most about 600 checks. The loop ends on
                // grant, when the receiver sets rejected, when the device leaves the list, or by
                // throwing once cancelled.
                long deadline = SystemClock.elapsedRealtime() + 120_000L;
                while (SystemClock.elapsedRealtime() < deadline) {
                    throwIfCancelled();
                    if (usb.hasPermission(device)) {
                        granted = true;
                        break;
                    }
                    if (rejected.get() || !usb.getDeviceList().containsKey(device.getDeviceName())) {
                        break;
                    }
                    Thread.sleep(200L);
                }
            } finally {
                // Runs even when the wait throws InterruptedException, so the receiver and the
                // intent do not outlive the request.
                confirmation.cancel();
                context.unregisterReceiver(permission);
            }
            if (!granted) {
                throw new IllegalStateException("USB permission unavailable");
            }
        }
        verifyDeviceUnchanged(usb, device);

        state = "usb-open";
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new IllegalStateException("USB open failed");
        try {
            // Checked again after opening, so the serial is read only from the device that passed
            // the check.
            verifyDeviceUnchanged(usb, device);
            return new EncryptedPayload(device, connection.getSerial());
        } finally {
            connection.close();
        }
    }

    /**
     * Cancels from any thread. The flag makes the next throwIfCancelled throw, and the interrupt
     * also cuts short Thread.sleep in the polling loop.
     */
    @Override
    public void close() { cancelled.set(true); worker.interrupt(); }

}
