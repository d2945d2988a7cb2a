package app.system;

import static com.jalrobex.labi.cast.receiver.AppProcess.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import app.cache.net.ReceiverRuntime;
import cast.extension.DlnaUtils;
import cast.extension.SoapUtils;
import com.jalrobex.labi.cast.receiver.AppProcess;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import com.jalrobex.labi.cast.receiver.host.ShadowServiceWorkerController;
import com.jalrobex.labi.cast.receiver.host.ShadowSystemWebView;
import com.pelvilia.receiver.webpage.WebPageModule;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * A sender's web page (CastExtension ApplyMediaOperationV2, MediaKind webPage) opens over the player screen, loads its
 * URL on the system's page engine (the host's ShadowSystemWebView) and is reported rendered; a missing page, loadFailed,
 * and the player screen shows the page's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSystemWebView.class)
public class WebPageSessionTest {
    private static final String EXTENSION = "urn:schemas-pelvilia-com:service:CastExtension:2#";

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    private static String operation(String id, String uri) {
        return "<ContractMajor>2</ContractMajor><OperationId>" + id + "</OperationId><SenderGeneration>1</SenderGeneration>"
                + "<MediaRevision>1</MediaRevision><MediaKind>webPage</MediaKind><URI>" + uri + "</URI><Autoplay>1</Autoplay>";
    }

    /** The sender's GetMediaRenderStatusV2 for the operation that reply accepted. */
    private static String rendered(SoapUtils soap, String id, String reply) {
        return soap.dispatch(EXTENSION + "GetMediaRenderStatusV2", operation(id, "")
                + "<ReceiverGeneration>" + DlnaUtils.extractXmlElement(reply, "ReceiverGeneration") + "</ReceiverGeneration>");
    }

    @Test
    public void aSendersWebPageOpensOverThePlayerScreenAndLoadsItsUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's pages, reached through the TV network's proxy (a page on the TV's own addresses is refused).
        HttpServer phone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        phone.createContext("/", exchange -> {
            byte[] page = "<html><body>page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/page.html") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        phone.start();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, phone.getAddress()));
            }

            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The TV's WebView: the system feature and a provider package.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.webview", true);
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(provider);
        ShadowWebView.setCurrentWebViewPackage(provider);
        // The app starts on its home screen and the user accepts the legal terms.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PlaybackActivity> screen = null;
        ReceiverRuntime runtime = ReceiverRuntime.INSTANCE;
        try {
            View[] agree = {null};
            await(() -> ShadowDialog.getLatestDialog() != null
                    && (agree[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意并继续")) != null);
            agree[0].performClick();
            await(() -> "AUTO_LAUNCH".equals(runtime.getSenderStatus().actionType));
            SoapUtils soap = runtime.currentService().routeState.soapUtils;
            String url = "http://192.0.2.10:8000/page.html";
            await(() -> soap.dispatch(EXTENSION + "PreflightWebPageV1", "<URI>" + url + "</URI>").contains("<Status>ready</Status>"));

            // The operation waits for the player screen, which the system brings up on the receiver's request.
            FutureTask<String> apply = new FutureTask<>(() -> soap.dispatch(EXTENSION + "ApplyMediaOperationV2", operation("op-1", url)));
            new Thread(apply).start();
            Intent[] started = {null};
            await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            screen = Robolectric.buildActivity(PlaybackActivity.class, started[0]).setup();
            screen.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
            await(apply::isDone);
            String reply = apply.get();
            assertTrue(reply, reply.contains("<Accepted>1</Accepted>") && reply.contains("<Status>playerPreparing</Status>"));
            WebPageModule module = WebPageModule.instance;
            await(() -> module.activeChannel != null && module.activeChannel.webView != null);
            WebPageSession page = module.activeChannel;
            Dialog dialog = page.dialog;
            assertTrue(dialog.isShowing());
            assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
            assertTrue("the page's service workers load nothing", ShadowServiceWorkerController.flags[2]);
            // The page loads: the sender sees it rendered.
            await(() -> rendered(soap, "op-1", reply).contains("<Status>receiverRendered</Status>"));
            String shown = rendered(soap, "op-1", reply);
            assertTrue(shown, shown.contains("<Status>receiverRendered</Status><Terminal>1</Terminal><ReasonCode></ReasonCode>"));

            String stop = soap.dispatch(EXTENSION + "StopMediaOperationV2", operation("op-1", "")
                    + "<ReceiverGeneration>" + DlnaUtils.extractXmlElement(reply, "ReceiverGeneration") + "</ReceiverGeneration>");
            assertTrue(stop, stop.contains("<Status>stopped</Status><Terminal>1</Terminal><ReasonCode>userStopped</ReasonCode>"));
            await(() -> !dialog.isShowing());
            assertFalse(page.isActive());

            String ftp = soap.dispatch(EXTENSION + "ApplyMediaOperationV2", operation("op-2", "ftp://phone.test/page.html"));
            assertTrue(ftp, ftp.contains("<Status>renderFailed</Status><Terminal>1</Terminal><ReasonCode>urlRejected</ReasonCode>"));

            // A page the phone doesn't have (on the player screen, still up): the sender sees the load fail.
            String missing = soap.dispatch(EXTENSION + "ApplyMediaOperationV2", operation("op-3", "http://192.0.2.10:8000/missing.html"));
            await(() -> rendered(soap, "op-3", missing).contains("<Status>renderFailed</Status>"));
            String failed = rendered(soap, "op-3", missing);
            assertTrue(failed, failed.contains("<Status>renderFailed</Status><Terminal>1</Terminal><ReasonCode>loadFailed</ReasonCode>"));
            // The player screen tells why the cast ended, in place of its loading hint.
            View shell = screen.get().getWindow().getDecorView();
            await(() -> find(shell, "网页加载失败") != null);
            View message = find(shell, "网页加载失败");
            assertTrue("no 网页加载失败 on the player screen", message != null && message.isShown());
            assertFalse(find(shell, "正在加载...").isShown());
        } finally {
            ProxySelector.setDefault(system);
            phone.stop(0);
            if (screen != null) screen.pause().stop().destroy();
            home.pause().stop().destroy();
            AppProcess.reset();
        }
    }

}
