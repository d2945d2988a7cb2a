package app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import app.cache.net.MatchCondition;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import com.pelvilia.receiver.webpage.WebPageModule;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The web-page player: a cast web page opens full screen over the host activity and loads its URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WebPageSessionTest.ShadowServiceWorkerController.class)
public class WebPageSessionTest {
    /** The system WebView's service-worker settings, which Robolectric's host lacks: they hold what is set. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        static final boolean[] flags = new boolean[3];

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return new ServiceWorkerWebSettings() {
                        @Override public void setCacheMode(int mode) { }
                        @Override public int getCacheMode() { return 0; }
                        @Override public void setAllowContentAccess(boolean allow) { flags[0] = allow; }
                        @Override public boolean getAllowContentAccess() { return flags[0]; }
                        @Override public void setAllowFileAccess(boolean allow) { flags[1] = allow; }
                        @Override public boolean getAllowFileAccess() { return flags[1]; }
                        @Override public void setBlockNetworkLoads(boolean block) { flags[2] = block; }
                        @Override public boolean getBlockNetworkLoads() { return flags[2]; }
                    };
                }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    @Test
    public void aCastWebPageOpensOverTheHostAndLoadsItsUrl() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebPageModule module = WebPageModule.getForAppExclusiveStorage(RuntimeEnvironment.getApplication());
        module.hostActivity = new WeakReference<>(host);
        WebPageSession page = new WebPageSession(module);
        PlaybackSession playback = new PlaybackSession();
        playback.adapter = page;
        MatchCondition current = new MatchCondition(playback, page, playback.mediaGeneration, true, null, 1);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = "https://example.com/page";
        builder.type = MediaType.WEB_PAGE;

        page.loadMediaWithAnalytics(PlaybackRequest.fromSource(builder.build()), null, 1L, 0L, current);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page.dialog.isShowing());
        assertEquals("https://example.com/page", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue("the page's service workers load nothing", ShadowServiceWorkerController.flags[2]);
        page.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isActive());
    }
}
