package com.pelvilia.receiver.player.iosusb;

import static com.jalrobex.labi.cast.receiver.AppProcess.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import com.jalrobex.labi.cast.receiver.AppProcess;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;
import com.jalrobex.labi.cast.receiver.host.ShadowSystemSurfaceView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Wired iOS mirroring from a USB attach: the receiver the app registers pairs an attached iPhone and starts the
 * mirror host, whose player goes to the player screen once it is ready; with the screen's surface the transport
 * opens the device; the session ends and releases it. A device that is not an iPhone is ignored; a second attach
 * is a new session, which the device's detach ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSystemSurfaceView.class, ShadowSystemSurfaceView.ShadowSystemGLSurfaceView.class})
public class IosUsbAttachTest {
    private int attached;

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20L);
        }
    }

    /** A device as the launcher builds it: one configuration with a usbmux and a QuickTime interface. */
    private UsbDevice device(int vendor, int product) {
        UsbConfiguration configuration = new UsbConfiguration(1, "configuration 1", 0xc0, 250);
        int[][] functions = {{0xff, 0xfe, 0x02}, {0xff, 42, 0xff}};
        UsbInterface[] interfaces = new UsbInterface[functions.length];
        for (int i = 0; i < functions.length; i++) {
            interfaces[i] = new UsbInterface(i + 1, 0, null, functions[i][0], functions[i][1], functions[i][2]);
            interfaces[i].setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | (i + 4), UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | (i + 4), UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        }
        configuration.setInterfaces(interfaces);
        String serial = String.format("%08x%016x", vendor << 16 | product, (long) ++attached);
        return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", attached), vendor, product, 0, 0, 0,
                "USB device", "USB device", "1.0", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private static void send(Application app, String action, UsbDevice device) {
        UsbManager usb = app.getSystemService(UsbManager.class);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            shadowOf(usb).addOrUpdateUsbDevice(device, true);
        } else {
            shadowOf(usb).removeUsbDevice(device);
        }
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The consent dialog's agree button, once the documents are loaded. */
    private static View agree() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), "同意并继续");
    }

    /**
     * Attaches the device, opens the player screen the mirror asks for (after unplugging the device again when
     * asked), and waits for the session to end.
     */
    private MirrorHostSession runSession(Application app, UsbDevice device, boolean unplug) throws Exception {
        MirrorHostSession previous = IosUsbController.activeSession;
        send(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        await(() -> IosUsbController.activeSession != previous && shadowOf(app).peekNextStartedActivity() != null);
        MirrorHostSession session = IosUsbController.activeSession;
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the mirror opens the player screen", started);
        if (unplug) {
            send(app, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        // The system's draw pass, after which the player screen attaches to the runtime.
        screen.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        await(() -> IosUsbController.activeSession == null);
        screen.pause().stop().destroy();
        return session;
    }

    @Test
    public void anIphoneAttachRunsTheUsbSessionADetachEndsItAndAnotherDeviceIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            await(() -> agree() != null);
            agree().performClick();
            await(() -> home.get().runtime != null && !home.get().runtime.startInFlight);

            MirrorHostSession first = runSession(app, device(0x05ac, 0x12a8), false);
            assertNotNull(first);
            assertEquals(1L, IosUsbController.generation);
            // The transport took the paired device (permission, serial, configuration, usbmux claim, lockdown
            // identity) and stops at the pairing identity's certificates, whose OIDs the code leaves blank.
            assertEquals("IOS_USB_CONTROL_OPEN_FAILED", first.session.errorCode);
            assertTrue(first.session.terminated);
            assertTrue(first.session.transportStarted);
            assertNull("the device is released", IosUsbController.activeDeviceName);

            UsbDevice other = device(0x046d, 0xc52b);
            send(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("not an iPhone: no pairing", IosUsbController.connectThread);
            assertEquals(1L, IosUsbController.generation);
            send(app, UsbManager.ACTION_USB_DEVICE_DETACHED, other);

            MirrorHostSession second = runSession(app, device(0x05ac, 0x12a8), true);
            assertNotSame(first, second);
            assertEquals(2L, IosUsbController.generation);
            assertEquals("an unplugged iPhone ends its session", "IOS_USB_DETACHED", second.session.errorCode);
            assertTrue(second.session.terminated);
            assertNull(IosUsbController.activeDeviceName);
        } finally {
            home.pause().stop().destroy();
            AppProcess.reset();
        }
    }

    /** The system's USB permission prompt, which the user declines: it answers through the app's PendingIntent, filled in. */
    @Implements(UsbManager.class)
    public static class ShadowDeniedUsbManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An iPhone whose USB permission the user denies: the pairing ends at once with the unavailable notice. */
    @Test
    @Config(shadows = ShadowDeniedUsbManager.class)
    public void aDeniedUsbPermissionEndsThePairingAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            await(() -> agree() != null);
            agree().performClick();
            await(() -> home.get().runtime != null && !home.get().runtime.startInFlight);

            long before = IosUsbController.generation;
            UsbDevice iphone = device(0x05ac, 0x12a8);
            shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(iphone, false);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, iphone));
            await(() -> IosUsbController.generation == before + 1 && IosUsbController.connectThread == null);
            assertNull("the pairing ended", IosUsbController.connectThread);
            assertEquals(app.getString(R.string.ios_usb_unavailable), ShadowToast.getTextOfLatestToast());
            assertNull(IosUsbController.activeSession);
        } finally {
            home.pause().stop().destroy();
            AppProcess.reset();
            // As a new process starts: no connect generation and no device taken.
            IosUsbController.generation = 0L;
            IosUsbController.activeDeviceName = null;
        }
    }
}
