/*
 * Routes each broadcast on this receiver to a handler picked by kind, and that handler casts
 * target to the owner type it needs. Several branches only hand the work on: rescheduling a check,
 * posting to a handler, waking a parked thread or restarting a delayed task. Package and
 * connectivity changes are handled inline, and a connectivity change ends by pushing a numeric
 * network type to its monitor.
 */
package app.cache.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import app.async.KindTask;
import app.broadcast.BroadcastState;
import app.broadcast.BroadcastStateListener;
import app.cast.timer.DispatchTask;
import app.castplayer.DisplayInfoCallback;
import app.castplayer.Util;
import app.player.ui.FrameProcessor;
import cast.extension.ScreenWakeMonitor;
import com.pelvilia.receiver.player.iosusb.IosUsbDevices;
import com.pelvilia.receiver.webpage.WebPageModule;
import playback.events.ClockSnapshot;

import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

/**
 * BroadcastReceiver shared by several owners. The {@code kind} constant selects
 * which event handler to invoke, and {@code target} is the owning object.
 */
public final class MultiEventReceiver extends BroadcastReceiver {
    /**
     * Each branch casts target to its own owner type, so a receiver built with a kind and a target
     * that do not match fails with ClassCastException on its first broadcast.
     */
    static final int KIND_NETWORK = 0;
    static final int KIND_PACKAGE = 1;
    static final int KIND_CONNECTIVITY = 2;
    static final int KIND_RENEWAL = 3;
    static final int KIND_TRANSFER = 4;
    static final int KIND_USB_PERMISSION = 5;
    static final int KIND_FRAME_STATE = 6;
    static final int KIND_DISPLAY = 7;

    public final int kind;
    public final Object target;

    public MultiEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case KIND_NETWORK: {
                NetworkMonitor monitor = (NetworkMonitor) target;
                synchronized (monitor) {
                    boolean registered = monitor.registered;
                }
                // scheduleCheck resets the monitor's backoff and replaces any pending check with
                // one 300 ms out, so a burst of connectivity broadcasts collapses into a single
                // check.
                monitor.scheduleCheck();
                break;
            }
            case KIND_PACKAGE:
                onPackageChanged(context, intent);
                break;
            case KIND_CONNECTIVITY:
                onConnectivityChanged(context);
                break;
            case KIND_RENEWAL: {
                ClockSnapshot snapshot = (ClockSnapshot) target;
                // The work is posted to the snapshot's handler instead of running on the thread
                // that delivers the broadcast.
                snapshot.handler.post(new KindTask(6, snapshot));
                break;
            }
            case KIND_TRANSFER:
                // Skips the replay of the last sticky broadcast that Android delivers on
                // registration, so the listener only sees live changes.
                if (!isInitialStickyBroadcast()) {
                    BroadcastStateListener.onStateChanged((BroadcastStateListener) target,
                            BroadcastState.fromIntent(context, intent));
                }
                break;
            case KIND_USB_PERMISSION:
                IosUsbDevices session = (IosUsbDevices) target;
                String action = intent.getAction();
                if ("com.pelvilia.receiver.player.iosusb.USB_PERMISSION".equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A device counts as denied only when the intent reports no grant and the
                    // manager also confirms that no permission is held.
                    if (device != null && !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && !session.usbManager.hasPermission(device)) {
                        session.deniedDeviceName = device.getDeviceName();
                    }
                }
                // The worker is unparked for every broadcast on this receiver, whatever its
                // action; if the worker is not parked yet, its next park returns at once, so the
                // wakeup is not lost.
                LockSupport.unpark(session.worker);
                break;
            // Catches KIND_DISPLAY and any unknown kind; placing default before case
            // KIND_FRAME_STATE does not change which label matches.
            default:
                onScreenState(context, intent);
                break;
            case KIND_FRAME_STATE:
                onFrameStateChanged(context, intent);
                break;
        }
    }

    private void onPackageChanged(Context context, Intent intent) {
        WebPageModule module = (WebPageModule) target;
        // A package broadcast carries a package: URI whose scheme-specific part is the package
        // name, for example com.android.webview.
        String packageName = intent.getData() == null
                ? ""
                : intent.getData().getSchemeSpecificPart();
        // A change matters if it names the package in statusMessage, or any package whose name
        // contains webview or chrome.
        boolean relevant = packageName.equals(module.statusMessage)
                || packageName.contains("webview")
                || packageName.contains("chrome");
        if (!relevant) return;
        synchronized (module) {
            module.serviceReset = false;
            module.refresh();
        }
    }

    private void onConnectivityChanged(Context context) {
        app.castplayer.NetworkMonitor ownerReceiver = (app.castplayer.NetworkMonitor) target;
        int networkType = resolveNetworkType(context);
        // On Android 12 and later a 4G result goes through a telephony callback. Any
        // RuntimeException there, including the NullPointerException from a missing
        // TelephonyManager, falls back to reporting plain 4G (5).
        if (Util.sdkInt >= Build.VERSION_CODES.S && networkType == 5) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Objects.requireNonNull(telephonyManager);
                DisplayInfoCallback callback = new DisplayInfoCallback(ownerReceiver);
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callback);
                telephonyManager.unregisterTelephonyCallback(callback);
            } catch (RuntimeException ignored) {
                app.castplayer.NetworkMonitor.updateState(ownerReceiver, 5);
            }
        } else {
            app.castplayer.NetworkMonitor.updateState(ownerReceiver, networkType);
        }
    }

    /**
     * Maps the active network to a type code: 0 unknown, 1 offline, 2 Wi-Fi, 3 2G,
     * 4 3G, 5 4G, 6 other cellular, 7 Ethernet, 8 other, 9 5G.
     */
    private static int resolveNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or a SecurityException gives 0 (unknown), while no active
        // or connected network gives 1 (offline).
        if (connectivityManager == null) {
            return 0;
        }
        NetworkInfo networkInfo;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return 0;
        }
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 1;
        }
        // Types 0, 4 and 5 leave this switch and are classified by subtype; every other type
        // returns here, and unlisted types give 8.
        switch (networkInfo.getType()) {
            case 1:
                return 2;
            case 0:
            case 4:
            case 5:
                break;
            case 6:
                return 5;
            case 9:
                return 7;
            default:
                return 8;
        }
        // For example, type 0 with subtype 13 returns 5 (4G); subtype 20 returns 9 (5G) only on
        // API 29 and above and 0 otherwise, and unlisted subtypes return 6.
        switch (networkInfo.getSubtype()) {
            case 1:
            case 2:
                return 3;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 17:
                return 4;
            case 13:
                return 5;
            case 18:
                return 2;
            case 20:
                return Util.sdkInt >= Build.VERSION_CODES.Q ? 9 : 0;
            default:
                return 6;
        }
    }

    private void onFrameStateChanged(Context context, Intent intent) {
        FrameProcessor processor = (FrameProcessor) target;
        // Removing before posting restarts the 800 ms delay on each broadcast, so a burst runs
        // errorListener once, 800 ms after the last broadcast.
        synchronized (processor) {
            ((Handler) processor.executor).removeCallbacks((DispatchTask) processor.errorListener);
            ((Handler) processor.executor).postDelayed((DispatchTask) processor.errorListener, 800L);
        }
    }

    private void onScreenState(Context context, Intent intent) {
        // A null intent matches neither action and is ignored; only screen-on and user-present
        // trigger a wake, each with its own reason string.
        String action = intent == null ? "" : intent.getAction();
        ScreenWakeMonitor monitor = (ScreenWakeMonitor) target;
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            ScreenWakeMonitor.onScreenWake(monitor, "screen-on");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            ScreenWakeMonitor.onScreenWake(monitor, "user-present");
        }
    }
}
