package com.pelvilia.receiver.player.iosusb;

import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.util.concurrent.locks.LockSupport;

import app.cache.net.ExternalMirrorSession;
import app.cache.net.MultiEventReceiver;
import app.system.AndroidCompat;

/**
 * Thread bodies of wired iOS mirroring, chosen by kind: 0 the control owner of a
 * UsbControlSession, 1 the transport worker of IosUsbDevices, 2 the host of a MirrorHostSession,
 * 3 the cleanup that retires an IosUsbPlayer.
 */
public final class IosUsbTask implements Runnable {
    /** PCM, H.264 and parameter-set chunks that the native bridge may hold per event. */
    private static final int CHUNK_CAPACITY = 16384;

    public final int kind;
    public final Object owner;

    public IosUsbTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                runControlOwner((UsbControlSession) owner);
                break;
            case 1:
                runTransport((IosUsbDevices) owner);
                break;
            case 2:
                runHost((MirrorHostSession) owner);
                break;
            default:
                retirePlayer((IosUsbPlayer) owner);
                break;
        }
    }

    /**
     * Keeps the lockdown session of the mux serviced until retire asks it to stop. A negative
     * poll result ends it: -19 (no device) marks the session aborted, anything else is kept as
     * its failure for the transport to report.
     */
    private static void runControlOwner(UsbControlSession control) {
        try {
            while (!control.stopRequested && !Thread.currentThread().isInterrupted()) {
                int result = IosUsbControlBridge.nativePoll(control.nativeHandle);
                if (result < 0) {
                    if (result == -19) {
                        control.aborted = true;
                    }
                    throw new IllegalStateException("USB control poll result=" + result + " "
                            + control.lastNativeError());
                }
                if (result > 0) {
                    Thread.sleep(Math.min(result, 100));
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException | LinkageError error) {
            if (!control.stopRequested) {
                control.failure = error;
            }
        }
    }

    /**
     * Opens the paired device (permission, connection, the QuickTime configuration, the control
     * session, the raw bulk interface and the native bridge), then runs the I/O loop. Any failure
     * is reported once; the stop path always runs last on this thread.
     */
    private static void runTransport(IosUsbDevices transport) {
        try {
            UsbDevice device = (UsbDevice) transport.target.first;
            transport.attachedDevice = device;
            IntentFilter filter = new IntentFilter("com.pelvilia.receiver.player.iosusb.USB_PERMISSION");
            MultiEventReceiver receiver = transport.detachReceiver;
            if (Build.VERSION.SDK_INT >= 33) {
                AndroidCompat.registerPrivateReceiver(transport.context, receiver, filter);
            } else {
                transport.context.registerReceiver(receiver, filter);
            }
            transport.receiverRegistered = true;
            transport.awaitPermission(device);
            transport.connection = transport.openConnection(device);
            EncryptedPayload quickTime = transport.findQuickTimeInterface(device);
            UsbConfiguration configuration = (UsbConfiguration) quickTime.first;
            UsbInterface quickTimeInterface = (UsbInterface) quickTime.second;
            try {
                transport.selectConfiguration(device, configuration);
            } catch (NativeException changed) {
                // Switching to the QuickTime configuration makes the device enumerate again
                // under a new id: continue with that one.
                if (!"IOS_USB_DETACHED".equals(changed.getMessage())) {
                    throw changed;
                }
                transport.connection.close();
                transport.connection = null;
                device = transport.findReenumeratedDevice();
                transport.attachedDevice = device;
                transport.awaitPermission(device);
                transport.connection = transport.openConnection(device);
                quickTime = transport.findQuickTimeInterface(device);
                configuration = (UsbConfiguration) quickTime.first;
                quickTimeInterface = (UsbInterface) quickTime.second;
                transport.selectConfiguration(device, configuration);
            }
            transport.resetAllowed = true;
            transport.openControlSession(configuration);
            transport.claimQuickTimeInterface(device, configuration, quickTimeInterface);
            transport.bulkIo = new IosUsbBulkIo(transport.connection, transport.inEndpoint,
                    transport.outEndpoint, quickTimeInterface.getId());
            transport.bulkIo.startAsync();
            transport.nativeHandle = IosUsbBridge.nativeCreate(4, CHUNK_CAPACITY, false, false);
            if (transport.nativeHandle == 0L) {
                throw new NativeException("IOS_USB_NATIVE_CREATE");
            }
            transport.runLoop();
        } catch (NativeException error) {
            transport.reportFailure(error);
        } catch (InterruptedException stopped) {
            // A stop request or interrupt: nothing to report.
        } catch (RuntimeException error) {
            transport.reportFailure(new NativeException(IosUsbDevices.parseResultCode(error),
                    "IOS_USB_TRANSPORT_FAILED", error));
        } finally {
            transport.stop();
        }
    }

    /**
     * Opens the receiver's external mirror session and hands it the player, then waits until the
     * session is asked to stop or the player stops; the player's retirement starts here and the
     * controller's retirement tail finishes it if it cannot complete yet.
     */
    private static void runHost(MirrorHostSession host) {
        IosUsbPlayer player = null;
        try {
            if (!host.sink.isAvailable()) {
                host.stopReason = "IOS_USB_RECEIVER_UNAVAILABLE";
                return;
            }
            ExternalMirrorSession mirror = host.sink.openSession("ios-usb:" + host.sessionId);
            if (mirror == null) {
                host.stopReason = "IOS_USB_SESSION_REFUSED";
                return;
            }
            // The runtime first opens the player screen for the mirror; the player goes over once
            // that screen has made the receiver ready (or the mirror is no longer current).
            while (!host.stopRequested && mirror.owner.isMirrorCurrent(mirror)
                    && !mirror.owner.projectionController.isReceiverReady()) {
                LockSupport.parkNanos(100_000_000L);
            }
            player = new IosUsbPlayer(host.appContext, host.device, mirror);
            host.session = player;
            mirror.postAdapter(player);
            while (!host.stopRequested && !player.stopping && !player.terminated) {
                LockSupport.parkNanos(100_000_000L);
            }
            if (player.errorReported.get()) {
                host.stopReason = player.describeFailure();
            }
            player.retire();
        } catch (RuntimeException error) {
            if (host.stopReason.isEmpty()) {
                host.stopReason = "IOS_USB_HOST_FAILED";
            }
            MirrorLog.logFailure("IOS_USB_HOST_FAILED " + IosUsbDevices.describe(error));
        } finally {
            if (player == null) {
                host.retired = true;
            }
        }
    }

    private static void retirePlayer(IosUsbPlayer player) {
        try {
            player.retire();
        } catch (RuntimeException error) {
            MirrorLog.logFailure("IOS_USB_RETIRE_FAILED " + IosUsbDevices.describe(error));
        }
    }
}
