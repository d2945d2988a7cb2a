package app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import app.cache.net.MatchCondition;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import com.jalrobex.labi.cast.receiver.host.ShadowServiceWorkerController;
import com.pelvilia.receiver.webpage.WebPageModule;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The web-page player: a cast web page opens full screen over the host activity and loads its URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebPageSessionTest {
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
