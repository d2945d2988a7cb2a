package com.jalrobex.labi.cast.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import com.jalrobex.labi.cast.receiver.host.ShadowSystemPackageInstallerSession;
import com.jalrobex.labi.cast.receiver.host.ShadowSystemSurfaceView;
import com.jalrobex.labi.cast.receiver.host.ShadowSystemWebView;
import com.pelvilia.receiver.airplay.ShadowNativeAirPlay;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start: Robolectric stands in for the Android system. It builds MainActivity (the
 * Application named in the manifest first), starts each activity and service that the program asks
 * for, destroys those that finish or stop, turns the main looper for -Dreceiver.seconds and reads
 * TV-remote lines (key NAME, shot FILE, quit, screen on|off, boot, usb-attach VID:PID, usb-detach, airplay URL)
 * from the file named by -Dreceiver.input. As the system of the TV boxes the app targets, it reports an
 * arm64-v8a device (or -Dreceiver.abi), the machine's LAN interface as the active network, and a WebView with its provider.
 * With -Dreceiver.data=DIR the app's private storage outlives the run: it is read from DIR before the
 * Application is built and written back at the end.
 * Run with mvn -Preceiver verify; it is not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The compositor gives each SurfaceView in a window its surface; the package installer asks the user to confirm.
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = {ShadowSystemSurfaceView.class, ShadowSystemSurfaceView.ShadowSystemGLSurfaceView.class, ShadowSystemPackageInstallerSession.class, ShadowSystemWebView.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReceiverLauncher {

    private final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private UsbDevice usbDevice;
    private int usbDevices;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        long seconds = Long.parseLong(System.getProperty("receiver.seconds", "300").trim());
        String input = System.getProperty("receiver.input", "").trim();
        BufferedReader remote = input.isEmpty() ? null : new BufferedReader(new FileReader(input));
        String data = System.getProperty("receiver.data", "").trim();
        Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.jalrobex.labi.cast.receiver-dataDir");
        if (!data.isEmpty() && Files.isDirectory(Paths.get(data))) {
            copy(Paths.get(data), dataDir);
        }
        Application app = RuntimeEnvironment.getApplication();
        system(app);
        Class<? extends Activity> main = Class.forName(app.getPackageName() + ".MainActivity").asSubclass(Activity.class);
        start(Robolectric.buildActivity(main, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && !activities.isEmpty()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawPass();
            dispatchRequests(app);
            String line = remote == null ? null : remote.readLine();
            if (line != null && !command(line.trim())) {
                break;
            }
        }
        while (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The process outlives onDestroy: the work the app handed its threads on the way out still runs.
        for (long settle = System.currentTimeMillis() + 3000; System.currentTimeMillis() < settle; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (!data.isEmpty()) {
            copy(dataDir, Paths.get(data));
            System.out.println("receiver: app data kept in " + data);
        }
    }

    /** Replaces the folder to with a copy of the folder from. */
    private static void copy(Path from, Path to) throws IOException {
        if (Files.exists(to)) {
            try (java.util.stream.Stream<Path> old = Files.walk(to)) {
                old.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(to)).forEach(path -> path.toFile().delete());
            }
        }
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The system's facts about the device: its ABI, its active network and its WebView. */
    private static void system(Application app) throws Exception {
        String abi = System.getProperty("receiver.abi", "arm64-v8a").trim();
        ShadowBuild.setSupportedAbis(new String[] {abi});
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) {
                continue;
            }
            LinkProperties link = new LinkProperties();
            link.setInterfaceName(nic.getName());
            for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                link.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
            }
            if (link.getLinkAddresses().stream().noneMatch(a -> a.getAddress() instanceof Inet4Address)) {
                continue;
            }
            boolean wifi = nic.getName().startsWith("wlan");
            int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_ETHERNET;
            Network network = ShadowNetwork.newInstance(type);
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_ETHERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            shadowOf(connectivity).addNetwork(network, info);
            shadowOf(connectivity).setActiveNetworkInfo(info);
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            shadowOf(connectivity).setLinkProperties(network, link);
            System.out.println("receiver: active network " + link.getInterfaceName() + " " + link.getLinkAddresses());
            break;
        }
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.webview", true);
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        provider.versionName = "1.0";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(provider);
        ShadowWebView.setCurrentWebViewPackage(provider);
        // The media framework: a source the program hands the system's MediaPlayer is ten minutes of media when it
        // can be opened (an http source answers without an error status); one that can't is refused.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource"));
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                try {
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(uri).openConnection();
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    if (status >= 400) {
                        return null;
                    }
                } catch (IOException e) {
                    return null;
                }
            }
            return new ShadowMediaPlayer.MediaInfo(600000, 300);
        });
    }

    /** A device on the USB port: one configuration with a usbmux and a QuickTime interface, each a bulk endpoint pair. */
    private UsbDevice usbDevice(int vendor, int product) {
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
        UsbConfiguration[] configurations = {configuration};
        String serial = String.format("%08x%016x", vendor << 16 | product, (long) ++usbDevices);
        return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", usbDevices), vendor, product, 0, 0, 0,
                "USB device", "USB device " + String.format("%04x:%04x", vendor, product), "1.0", configurations, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** The system's draw pass: Robolectric lays windows out but never tells their OnDrawListeners. */
    private void drawPass() {
        if (!activities.isEmpty()) {
            activities.peek().get().getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
            }
        }
    }

    /** The front showing dialog, or null. */
    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * A singleTask or singleTop activity already in the stack gets the intent through onNewIntent,
     * after the activities above it finish; returns false when a new instance is to be built.
     */
    private boolean deliverToExisting(Application app, Intent request) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(request.getComponent(), 0);
        boolean singleTop = (request.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean reuse = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isFinishing() && controller.get().getClass().getName().equals(request.getComponent().getClassName())
                    && (reuse || ((singleTop || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) && controller == activities.peek()))) {
                boolean front = controller == activities.peek();
                while (activities.peek() != controller) {
                    activities.pop().pause().stop().destroy();
                }
                if (front) {
                    controller.pause().newIntent(request).resume();
                } else {
                    controller.newIntent(request).restart().resume();
                }
                System.out.println("receiver: new intent for " + request.getComponent().getClassName());
                return true;
            }
        }
        return false;
    }

    private void start(ActivityController<? extends Activity> controller) {
        if (!activities.isEmpty() && !activities.peek().get().isFinishing()) {
            activities.peek().pause().stop();
        }
        activities.push(controller);
        controller.setup();
        System.out.println("receiver: started " + controller.get().getClass().getName());
    }

    private void dispatchRequests(Application app) throws Exception {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        for (ActivityController<? extends Activity> controller : activities) {
            while ((intent = shadowOf(controller.get()).getNextStartedActivity()) != null) {
                started.add(intent);
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            if (name == null) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                services.put(name, service);
                System.out.println("receiver: started service " + name.getClassName());
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
        for (Iterator<Map.Entry<ComponentName, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            if (shadowOf(it.next().getValue().get()).isStoppedBySelf()) {
                it.remove();
            }
        }
        for (Intent request : started) {
            if (request.getComponent() != null) {
                if (deliverToExisting(app, request)) {
                    continue;
                }
                start(Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request));
            } else if (ShadowSystemPackageInstallerSession.ACTION_CONFIRM_INSTALL.equals(request.getAction())) {
                System.out.println("receiver: installer confirmation for session " + request.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
            } else {
                System.out.println("receiver: no activity handles " + request);
            }
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().resume();
            }
        }
    }

    /** Returns false on quit. */
    private boolean command(String line) throws Exception {
        if (line.equals("quit")) {
            return false;
        }
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = app.getSystemService(UsbManager.class);
        if (line.equals("screen on") || line.equals("screen off")) {
            app.sendBroadcast(new Intent(line.equals("screen on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
            if (line.equals("screen on")) {
                app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            }
        } else if (line.equals("boot")) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        } else if (line.startsWith("usb-attach ")) {
            String[] ids = line.substring(11).trim().split(":");
            usbDevice = usbDevice(Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16));
            shadowOf(usb).addOrUpdateUsbDevice(usbDevice, true);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
            System.out.println("receiver: usb-attach " + usbDevice.getDeviceName() + " " + line.substring(11).trim());
        } else if (line.equals("usb-detach") && usbDevice != null) {
            shadowOf(usb).removeUsbDevice(usbDevice);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
            System.out.println("receiver: usb-detach " + usbDevice.getDeviceName());
            usbDevice = null;
        } else if (line.startsWith("airplay")) {
            ShadowNativeAirPlay.queueUrlPlayback(line.substring(7).trim());
        }
        if (activities.isEmpty()) {
            return true;
        }
        Activity front = activities.peek().get();
        Dialog dialog = topDialog();
        Window top = dialog != null ? dialog.getWindow() : front.getWindow();
        if (line.startsWith("key ")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + line.substring(4).trim());
            View decor = top.getDecorView();
            boolean handled = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // An unhandled arrow moves the focus, as the window's input stage does.
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focused = decor.findFocus();
            // With nothing focused, the first focusable view in the arrow's direction takes the focus.
            View next = handled || direction == 0 ? null : focused == null
                    ? FocusFinder.getInstance().findNextFocus((ViewGroup) decor, null, direction) : focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        } else if (line.startsWith("shot ")) {
            View root = front.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (top != front.getWindow()) {
                // A dialog is its own window: it is drawn over the activity, centred.
                View decor = top.getDecorView();
                canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(line.substring(5).trim())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("receiver: wrote " + line.substring(5).trim());
        }
        return true;
    }
}
