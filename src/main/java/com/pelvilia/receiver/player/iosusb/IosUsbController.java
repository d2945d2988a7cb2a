/*
 * Coordinates the wired iOS receiver through static state shared by the USB broadcast receiver and
 * the posted tasks: the pairing thread, the active host session, a queued device and a generation
 * counter. beginConnect bumps the generation and starts pairing; startSession, given that
 * generation, waits for the pairing worker to exit, checks the device and the JNI library, and
 * starts the session's host thread. retireSession then keeps checking until the host, its
 * retirement tail and the player are done, clears the session and may connect a device queued
 * meanwhile. Work carrying a stale generation returns without acting.
 */
package com.pelvilia.receiver.player.iosusb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.cache.net.MirrorProvider;
import app.cast.CastLog;
import app.pairing.ReportContext;
import app.schedule.RetryTask;
import app.task.DispatchRunnable;

/** Process-wide state of the wired iOS USB receiver. */
public abstract class IosUsbController {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static boolean started;
    /**
     * Incremented by beginConnect and by a detach of the device being paired; a task or callback
     * carrying an older value returns without acting.
     */
    public static long generation;
    public static IosUsbPairing connectThread;
    public static UsbDevice pendingDevice;
    public static String activeDeviceName;
    public static MirrorHostSession activeSession;

    /**
     * Only the first iOS device in the manager's list is tried; mode is not read, and beginConnect
     * still refuses while pairing or a session is under way.
     */
    public static void connectFirstSupported(Context context, MirrorProvider sink, int mode) {
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (IosUsbDevices.isIosDevice(device)) {
                beginConnect(context, sink, device);
                return;
            }
        }
    }

    public static void startSession(Context context, MirrorProvider sink, long expectedGeneration,
                                     EncryptedPayload device, String deviceName) {
        if (expectedGeneration != generation) {
            return;
        }
        // Wait until the pairing thread has exited before the host takes the device.
        final IosUsbPairing thread = connectThread;
        if (thread != null && thread.worker.isAlive()) {
            mainHandler.postDelayed(new IosUsbConnectTask(context, sink, expectedGeneration, device, deviceName, 1), 50);
            return;
        }
        connectThread = null;
        CastLog log = MirrorLog.log;
        log.debug("ios-usb", "pairing-finished", "device=" + activeDeviceName + " status=" + deviceName);
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device must still be in the manager's list under the same name; a device unplugged
        // during pairing ends here with a toast and no session.
        if (device == null || usbManager == null
                || !usbManager.getDeviceList().containsKey(((UsbDevice) device.first).getDeviceName())) {
            Toast.makeText(context, com.jalrobex.labi.cast.receiver.R.string.ios_usb_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            System.loadLibrary("cast_receiver_ios_usb_jni");
            // The JNI library must load and report API version 4; otherwise no session is created.
            if (IosUsbBridge.nativeApiVersion() != 4) {
                Toast.makeText(context, com.jalrobex.labi.cast.receiver.R.string.ios_usb_native_invalid, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (UnsatisfiedLinkError e) {
            Toast.makeText(context, com.jalrobex.labi.cast.receiver.R.string.ios_usb_native_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        final MirrorHostSession session = new MirrorHostSession(context, sink, device);
        activeSession = session;
        synchronized (session) {
            // Starting only from NEW with no stop requested means a session closed before this
            // point never runs its host thread; below Lollipop the thread is never started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && session.hostThread.getState() == Thread.State.NEW && !session.stopRequested) {
                session.hostThread.start();
                log.debug("ios-usb", "session-start", "session=" + session.sessionId + " device=" + activeDeviceName);
            }
        }
        retireSession(context, sink, expectedGeneration);
    }

    /**
     * Waits for any pairing worker to exit by reposting through IosUsbStartTask every 100 ms, then
     * forgets the device name and rescans for an attached iOS device.
     */
    public static void releaseSession(Context context, MirrorProvider sink) {
        final IosUsbPairing thread = connectThread;
        if (thread != null && thread.worker.isAlive()) {
            // Retry once the pairing thread has exited.
            mainHandler.postDelayed(new IosUsbStartTask(context, sink, 1), 100);
            return;
        }
        connectThread = null;
        activeDeviceName = null;
        connectFirstSupported(context, sink, 3);
    }

    public static void beginConnect(Context context, MirrorProvider sink, UsbDevice device) {
        if (connectThread != null || activeSession != null) {
            return;
        }
        // The new generation travels with the pairing waiter, and startSession drops any call
        // tagged with an older one; the worker is started before connectThread is set.
        final long owner = ++generation;
        device.getDeviceId();
        CastLog log = MirrorLog.log;
        activeDeviceName = device.getDeviceName();
        log.debug("ios-usb", "pairing-start", "device=" + activeDeviceName + " generation=" + owner);
        Toast.makeText(context, com.jalrobex.labi.cast.receiver.R.string.ios_usb_pairing, Toast.LENGTH_SHORT).show();
        final ReportContext waiter = new ReportContext(owner, context, sink);
        final IosUsbPairing pairing = new IosUsbPairing(context.getApplicationContext(), device, waiter);
        pairing.worker.start();
        connectThread = pairing;
    }

    /**
     * Checks one session toward teardown: once the host thread has exited it fails the player's
     * pending callbacks and, when transport and decoder both report they can retire and the lease
     * is not yet released, starts the tail thread at most once through tailStarted.
     */
    public static void retireSession(Context context, MirrorProvider sink,
                              long expectedGeneration) {
        if (expectedGeneration != generation || activeSession == null) {
            return;
        }
        final MirrorHostSession session = activeSession;
        final IosUsbPlayer player = session.session;
        if (!session.hostThread.isAlive() && player != null) {
            player.failPendingCallbacks();
            if (!player.terminated && !player.retiring.get()) {
                // Start the retirement tail once, after both resource owners have released.
                final Attempt decoder = player.mediaSink;
                final IosUsbDevices transport = player.transport;
                if (!player.leaseReleased
                        && (transport == null || player.transportStarted
                        && transport.canRetireNow())
                        && (decoder == null || (player.mediaReleased
                        && decoder.isRetired())) && session.tailStarted.compareAndSet(false, true)) {
                    final Thread tailThread = new Thread(new DispatchRunnable(session, player, 26), "IosUsbRetirementTail");
                    tailThread.setDaemon(true);
                    session.tailThread = tailThread;
                    tailThread.start();
                }
            }
        }
        final MirrorHostSession owner = activeSession;
        final Thread tail = owner.tailThread;
        // Teardown requires the session retired or its player terminated, with the host thread
        // dead and any tail thread finished.
        if ((owner.retired || owner.session != null
                && owner.session.terminated)
                && !owner.hostThread.isAlive()
                && (tail == null || !tail.isAlive())) {
            final String reason = activeSession.stopReason;
            final IosUsbPlayer sessionPlayer = activeSession.session;
            UsbDevice failedDevice = sessionPlayer == null ? null : sessionPlayer.device;
            final IosUsbDevices transport = sessionPlayer == null
                    ? null : sessionPlayer.transport;
            // A player without a recorded device falls back to the transport's attached device,
            // but only while the transport is stopping.
            if (failedDevice == null && transport != null && transport.isStopping()) {
                failedDevice = transport.attachedDevice;
            }
            activeSession = null;
            CastLog log = MirrorLog.log;
            log.debug("ios-usb", "session-end", "session=" + owner.sessionId + " reason=" + reason);
            if (!reason.isEmpty()) {
                Toast.makeText(context, com.jalrobex.labi.cast.receiver.R.string.ios_usb_abnormal, Toast.LENGTH_LONG).show();
            }
            activeDeviceName = null;
            final UsbDevice queued = pendingDevice;
            pendingDevice = null;
            // A queued device is reconnected only if its name differs from the device that just
            // ended and it is still attached with the same device id; otherwise it is dropped, as
            // it is when no ended device is known.
            if (failedDevice != null && queued != null
                    && !failedDevice.getDeviceName().equals(queued.getDeviceName())) {
                final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                final UsbDevice currentQueued = usb == null
                        ? null : usb.getDeviceList().get(queued.getDeviceName());
                if (currentQueued != null
                        && currentQueued.getDeviceId() == queued.getDeviceId()
                        && IosUsbDevices.isIosDevice(currentQueued)) {
                    beginConnect(context, sink, currentQueued);
                }
            }
            return;
        }
        // Not finished yet: a RetryTask carrying the same generation runs 200 ms later.
        mainHandler.postDelayed(new RetryTask(context, sink, expectedGeneration, 3), 200);
    }
}
