package com.jalrobex.labi.cast.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * App start and legal consent: the first start shows the consent dialog, which becomes ready once
 * the bundled documents of the release are loaded; declining closes the app without starting the
 * receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConsentTest {

    @Test
    public void firstStartAsksForConsentAndDecliningCloses() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View agree = null;
        for (int i = 0; i < 250 && agree == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) agree = find(dialog.getWindow().getDecorView(), "同意并继续");
        }
        assertNotNull("the consent dialog becomes ready with the bundled documents", agree);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(root, "请阅读并同意用户协议和隐私政策。同意后，示例应用才会在局域网发布接收服务。\n当前协议版本：2026-11-04"));
        assertNull("no receiver before consent", activity.runtime);

        find(root, "不同意并退出").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(activity.runtime);
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }

    private static View find(View view, String text) {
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
