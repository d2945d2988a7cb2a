package com.jalrobex.labi.cast.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start: Robolectric stands in for the Android system. It builds MainActivity (the
 * Application named in the manifest first), starts each activity and service that the program asks
 * for, destroys those that finish or stop, turns the main looper for -Dreceiver.seconds and reads
 * TV-remote lines (key NAME, shot FILE, quit) from the file named by -Dreceiver.input. Run with
 * mvn -Preceiver verify; it is not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The system WebView's service-worker settings, which Robolectric lacks, come from the web page test's shadow.
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = app.system.WebPageSessionTest.ShadowServiceWorkerController.class)
public class ReceiverLauncher {

    private final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        long seconds = Long.parseLong(System.getProperty("receiver.seconds", "300").trim());
        String input = System.getProperty("receiver.input", "").trim();
        BufferedReader remote = input.isEmpty() ? null : new BufferedReader(new FileReader(input));
        Application app = RuntimeEnvironment.getApplication();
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
        shadowOf(Looper.getMainLooper()).idle();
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
            View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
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
