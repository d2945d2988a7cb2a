package com.jalrobex.labi.cast.receiver;

import static com.jalrobex.labi.cast.receiver.AppProcess.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.cache.net.ReceiverRuntime;
import app.update.LegalManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * App start and legal consent: the first start shows the consent dialog, which becomes ready once
 * the bundled documents of the release are loaded; declining closes the app without starting the
 * receiver, accepting starts the receiver and the background discovery service; once the home screen and the
 * service are gone, the receiver stops.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConsentTest {

    @After
    public void releaseTheApp() {
        AppProcess.reset();
    }

    @Test
    public void firstStartAsksForConsentAndDecliningCloses() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View agree = awaitConsent();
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

    @Test
    public void acceptingStartsTheReceiverAndTheDiscoveryService() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View agree = awaitConsent();
        assertNotNull(agree);
        try {
            agree.performClick();
            for (int i = 0; i < 250 && activity.runtime == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertNotNull("accepting starts the receiver", activity.runtime);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(ProjectionDiscoveryService.class.getName(), started.getComponent().getClassName());
            assertTrue(activity.settings.hasValidAcceptance());

            // The app goes away: with the home screen and then the discovery service gone, the receiver stops.
            ServiceController<ProjectionDiscoveryService> service = Robolectric.buildService(ProjectionDiscoveryService.class, started).create();
            controller.pause().stop().destroy();
            assertNotNull("the discovery service keeps the receiver", ReceiverRuntime.INSTANCE.currentService());
            service.destroy();
            for (int i = 0; i < 250 && ReceiverRuntime.INSTANCE.currentService() != null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertNull("the last host's stop releases the receiver", ReceiverRuntime.INSTANCE.currentService());
        } finally {
            if (!activity.isDestroyed()) controller.pause().stop().destroy();
        }
    }

    @Test
    public void anAcceptanceKeptInStorageIsNotAskedAgainOnTheNextStart() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        awaitConsent().performClick();
        awaitRuntime(first.get());
        first.pause().stop().destroy();
        ReceiverRuntime.INSTANCE.release();
        // A new process over the same private storage: the Application's legal step runs again.
        LegalManager.manager = null;
        LegalManager.cache = null;
        app.update.ConsentInitializer.initStarted.set(false);
        LabiReceiverApplication.runStartupStep3((LabiReceiverApplication) RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        awaitRuntime(second.get());
        assertNotNull("the stored acceptance starts the receiver", second.get().runtime);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no consent dialog", dialog == null || !dialog.isShowing());
        second.pause().stop().destroy();
    }

    private static void awaitRuntime(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 250 && activity.runtime == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The consent dialog's agree button, once the documents are loaded (null after 5 s). */
    private static View awaitConsent() throws InterruptedException {
        View agree = null;
        for (int i = 0; i < 250 && agree == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) agree = find(dialog.getWindow().getDecorView(), "同意并继续");
        }
        return agree;
    }

}
