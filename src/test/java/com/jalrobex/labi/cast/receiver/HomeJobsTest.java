package com.jalrobex.labi.cast.receiver;

import static com.jalrobex.labi.cast.receiver.AppProcess.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.access.CommandRouter;
import app.cache.net.ReceiverRuntime;
import app.queue.TaskQueue;
import app.discovery.ServiceDiscoveryState;
import app.playback.PlaybackAdapter;
import app.capability.PlaybackSession;
import app.cast.ReceiverSettings;
import app.cast.timer.NetworkInfoCollector;
import app.playback.ResultHolder;
import app.install.InstallSourceGate;
import app.update.AppUpdateManifest;
import app.update.AppUpdater;
import app.update.ApplyResultTask;
import app.update.LinkState;
import app.update.PublishMode;
import app.update.QrCodeView;
import app.update.ReceiverUiUtils;
import app.update.UpdatePackageInfo;
import app.update.ShortLinkConfig;
import cast.extension.CompositeKey;
import cast.extension.DiscoveryStatus2;
import cast.extension.LocalInterface;
import cast.extension.PlayerHandle;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.jalrobex.labi.cast.receiver.host.ShadowSystemPackageInstallerSession;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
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

/** Home screen jobs: the guide on the down key, boot autostart, the directed QR and its pairing, the update's install step. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @After
    public void releaseTheApp() {
        AppProcess.reset();
    }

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
    public void theNetworkPanelShowsTheIconOfItsState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            app.update.NetworkStatusView panel = (app.update.NetworkStatusView) activity.mainView.castPanel.titleView;
            // The four states with their own icon: 2 no network (red), 3 Wi-Fi without its name (orange), 4 and 5 connected (green).
            activity.showNetworkStatus(null);
            assertEquals(R.drawable.ic_network_status_1, shadowOf(panel.wifiIcon.getDrawable()).getCreatedFromResId());
            panel.bind(4, "有线网络", "当前网络", "", null);
            assertEquals(R.drawable.ic_network_status_3, shadowOf(panel.wifiIcon.getDrawable()).getCreatedFromResId());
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

    /** 发布方式 is saved only once the receiver applied the switch; the open settings page then shows it. */
    @Test
    public void thePublishModeRowShowsTheModeOnceItsSwitchApplied() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            activity.showSettingsPage();
            View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertNotNull(find(page, CommandRouter.formatLabel(PublishMode.ALLOW.getDisplayName())));
            // The receiver's answer to MainActivity.setDiscoveryPolicy's switch: applied.
            TaskQueue results = new TaskQueue(activity.mainThreadQueue);
            results.pending = true;
            ReceiverRuntime.INSTANCE.postCallback(new PlaybackAdapter(0, activity, results, PublishMode.DISALLOW),
                    ServiceDiscoveryState.success(PublishMode.DISALLOW.getPriority()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PublishMode.DISALLOW, activity.settings.lanSearchMode());
            page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNotNull("the page shows the saved mode", find(page, CommandRouter.formatLabel(PublishMode.DISALLOW.getDisplayName())));
            assertTrue("the focus stays on its row", find(page, "发布方式").getParent() == page.findFocus());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /**
     * 重新发布投屏服务 announces the unchanged published device again (an alive burst under its reason); it dims
     * the settings menu while it runs, and its answer makes the menu usable again.
     */
    @Test
    @Config(shadows = ShadowLoopbackLan.class)
    public void theSettingsMenuComesBackOnceTheRepublishAnswered() throws Exception {
        PlayerHandle published = new PlayerHandle(RuntimeEnvironment.getApplication(), new PlaybackSession(), false, null, null, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            published.prepare();
            published.httpServer.start();
            published.publish("test");
            DiscoveryStatus2 sent = published.publisher.sentLog;
            // The start's burst ends with its delayed alive.
            for (int i = 0; i < 250 && !sent.lastEvent.contains("delayed"); i++) Thread.sleep(20);
            ReceiverRuntime.INSTANCE.dlnaService = published;
            activity.runtime = ReceiverRuntime.INSTANCE;
            press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
            View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((View) find(menu, "重新发布投屏服务").getParent()).performClick();
            for (int i = 0; i < 100 && (activity.modalBlocked || !sent.lastEvent.contains("manual-republish")); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("the alive burst went out", "manual-republish:ssdp:alive", sent.lastEvent);
            assertTrue("the republish answered", !activity.modalBlocked);
            assertEquals("the menu is no longer dimmed", 1f, activity.settingsBuilder.root.getAlpha(), 0f);
        } finally {
            controller.pause().stop().destroy();
            ReceiverRuntime.INSTANCE.dlnaService = null;
            published.release();
        }
    }

    /** The TV's LAN as SSDP finds it: loopback stands for its private address, so the announcements stay on this machine. */
    @Implements(CastReceiverSupport.class)
    public static class ShadowLoopbackLan {
        @Implementation
        protected CompositeKey resolveActiveNetwork() throws SocketException {
            Inet4Address loopback = (Inet4Address) InetAddress.getLoopbackAddress();
            return new CompositeKey(Collections.singletonList(new LocalInterface(NetworkInterface.getByInetAddress(loopback), loopback)),
                    loopback.getHostAddress(), "lo", "", -1, "");
        }
    }

    @Test
    public void directedQrCarriesThePairingLinkWhoseTicketAdmitsThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReceiverSettings settings = new ReceiverSettings();
        settings.bufferCount = 3;
        PlayerHandle directed = new PlayerHandle(app, new PlaybackSession(), false, null, null, null);
        directed.settings = settings;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            directed.prepare();
            directed.httpServer.start();
            directed.publish("test");
            // The publisher's primary address, as it publishes on the active network.
            directed.publisher.activeSnapshot = new CompositeKey(Collections.emptyList(), "127.0.0.1", "lo", "", -1, "");
            ReceiverRuntime.INSTANCE.dlnaService = directed;
            activity.runtime = ReceiverRuntime.INSTANCE;
            activity.applyNetworkInfo(new NetworkInfoCollector("ETHERNET", "", 0, 0, "127.0.0.1", ""));
            String qr = ((QrCodeView) activity.mainView.deviceList.codeView).content;
            String base = "http://127.0.0.1:" + directed.httpServer.getPort();
            assertTrue(qr, qr.startsWith(ShortLinkConfig.BASE_URL + "#" + base + "/pair/v2/open?ticket="));
            String ticket = qr.substring(qr.indexOf("ticket=") + 7);
            assertEquals("not admitted before the claim", 403, request(base + "/device.xml", null).getResponseCode());

            HttpURLConnection open = request(qr.substring(qr.indexOf('#') + 1), null);
            assertEquals(200, open.getResponseCode());
            HttpURLConnection claim = request(base + "/pair/v2/claim", "ticket=" + ticket);
            assertEquals("authorized", claim.getHeaderField("X-Cast-Directed-Result"));
            assertEquals("the phone is admitted", 200, request(base + "/device.xml", null).getResponseCode());

            // The claimed ticket is replaced, and the QR shows the new one.
            activity.updateStatusViews();
            String next = ((QrCodeView) activity.mainView.deviceList.codeView).content;
            assertTrue(next, next.contains("ticket=") && !next.contains(ticket));
        } finally {
            controller.pause().stop().destroy();
            ReceiverRuntime.INSTANCE.dlnaService = null;
            directed.release();
        }
    }

    @Test
    @Config(shadows = ShadowSystemPackageInstallerSession.class)
    public void aDownloadedUpdateAsksToInstallOnlyWhileTheHomeScreenIsInFront() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppUpdater updater = controller.get().appUpdater;
        try {
            File apk = ReceiverUiUtils.getUpdateApkFile(controller.get());
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), new byte[] {1, 2, 3});
            AppUpdateManifest manifest = new AppUpdateManifest("crayon-cast-tv", "https://receiver.example", "android_tv", "100201",
                    20500, "2.5.0", "", "https://receiver.example/crayon-cast-tv/update/receiver-2.5.0.apk",
                    InstallSourceGate.sha256Hex(apk), 3, 0, 0, "optional", "", "", "", false, "", "", 600, 300);
            UpdatePackageInfo info = UpdatePackageInfo.fromManifest(manifest);
            updater.downloadInfo = info;
            updater.store.saveUpdateTransaction(LinkState.fromResponse(info, "2.5.0"));

            // Paused: the finished download waits.
            controller.pause();
            new ApplyResultTask(updater, updater.generation, info, new ResultHolder(apk)).run();
            assertNull(updater.dialog);
            // In front: the install-source explanation comes before the installer.
            controller.resume();
            new ApplyResultTask(updater, updater.generation, info, new ResultHolder(apk)).run();
            assertTrue(updater.dialog.isShowing());
            // 继续安装: the session commit; the system asks the user, so its confirmation is started and nothing relaunches it.
            find(updater.dialog.getWindow().getDecorView(), controller.get().getString(R.string.app_install_source_disclosure_confirm)).performClick();
            updater.installTask.get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent confirm = shadowOf(controller.get().getApplication()).getNextStartedActivity();
            assertEquals(ShadowSystemPackageInstallerSession.ACTION_CONFIRM_INSTALL, confirm.getAction());
            assertTrue(confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) > 0);
            assertNull(shadowOf(controller.get().getApplication()).getNextStartedActivity());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static HttpURLConnection request(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(3000);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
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

}
