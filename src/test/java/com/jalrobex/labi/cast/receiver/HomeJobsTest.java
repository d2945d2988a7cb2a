package com.jalrobex.labi.cast.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Home screen jobs: the guide on the down key, boot autostart. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Test
    public void downOpensTheGuideAndBackClosesIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            View decor = activity.getWindow().getDecorView();
            press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
            assertNotNull("down opens the guide", activity.projectionView);
            assertTrue(activity.projectionView.isAttachedToWindow());
            View guide = activity.projectionView;
            press(decor, KeyEvent.KEYCODE_BACK);
            assertNull("back closes it", activity.projectionView);
            assertNull(guide.getParent());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void bootStartsTheDiscoveryServiceOnlyWithAutostartOn() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            sendBoot(app);
            assertNull("autostart is off by default on this system: nothing starts", shadowOf(app).getNextStartedService());

            // The settings page's 开机自启动 row switches it on.
            controller.get().showSettingsPage();
            View row = (View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "开机自启动").getParent();
            row.performClick();
            sendBoot(app);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ProjectionDiscoveryService.class.getName(), started.getComponent().getClassName());
            assertEquals("com.jalrobex.labi.cast.receiver.action.START_BACKGROUND", started.getAction());

            row.performClick();
            sendBoot(app);
            assertNull("switched off again, nothing starts", shadowOf(app).getNextStartedService());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static void sendBoot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(View decor, int code) {
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
