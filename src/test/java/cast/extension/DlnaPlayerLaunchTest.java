package cast.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.cache.net.ReceiverRuntime;
import app.cache.net.SessionConfig;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import session.BackgroundSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A photo cast over DLNA (AVTransport SetAVTransportURI) opens the player screen from the home screen's host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlnaPlayerLaunchTest {

    @Test
    public void aDlnaLoadStartsThePlaybackActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ReceiverRuntime runtime = new ReceiverRuntime();
        runtime.start(app, new SessionConfig());
        long deadline = System.currentTimeMillis() + 10000L;
        while (runtime.currentService() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        try {
            runtime.releasePlaybackListener("main-activity", new BackgroundSession(app, "main-projection"));
            runtime.currentService().routeState.soapUtils.dispatch("urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI",
                    "<InstanceID>0</InstanceID><CurrentURI>http://127.0.0.1:9/photo.png</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("main-projection", started.getStringExtra("playback_launch_reason"));
        } finally {
            runtime.release();
        }
    }

    /** The player screen's image requests (OK on a group's grid, a page turn) go to this receiver's CastExtension service, its session's bridge. */
    @Test
    public void thePlayerScreensImageRequestsReachTheCastExtensionService() {
        app.capability.PlaybackSession session = new app.capability.PlaybackSession();
        new CastExtensionService(session, new PlaybackEndPolicy(), null, null, null, null, null);
        app.capability.MediaSourceBuilder photo = new app.capability.MediaSourceBuilder();
        photo.uri = "http://127.0.0.1:9/photo.png";
        photo.type = app.capability.MediaType.IMAGE;
        session.prepare(app.capability.PlaybackRequest.fromSource(photo.build()), 1.0F, false,
                app.capability.SessionFlags.EMPTY, app.capability.SessionFlags.EMPTY);
        assertTrue(((app.cast.SessionEndpoint) session.mediaSessionHolder.host).snapshot().primed);
        // No group is set, so the service answers that the image is not there.
        assertEquals("TARGET_UNAVAILABLE", session.navigateImage(new navigation.ImageNavigation(true, "", "", 1, 1, -1L)).message);
    }

    /** An image group cast before the player screen exists waits for its renderer, then plays its grid (PLAYING lifts the startup cover). */
    @Test
    public void anImageGroupCastFirstPlaysOnceTheRendererAttaches() {
        app.capability.PlaybackSession session = new app.capability.PlaybackSession();
        CastExtensionService service = new CastExtensionService(session, new PlaybackEndPolicy(), null, null, null, null, null);
        service.prepareImageGroup(com.pelvilia.receiver.airplay.ImageGroup.parse(3, "{\"groupId\":\"g\",\"items\":["
                + "{\"id\":\"a\",\"url\":\"http://127.0.0.1:9/a.png\"},{\"id\":\"b\",\"url\":\"http://127.0.0.1:9/b.png\"},"
                + "{\"id\":\"c\",\"url\":\"http://127.0.0.1:9/c.png\"}]}").withOptions(app.cast.SenderHandle.ACTIVE), null);
        assertEquals(2, session.playbackStage);
        android.widget.FrameLayout container = new android.widget.FrameLayout(RuntimeEnvironment.getApplication());
        android.widget.ImageView view = new android.widget.ImageView(RuntimeEnvironment.getApplication());
        container.addView(view);
        session.setImageRenderer(new app.image.ImageRenderer(container, view, app.image.ImageLogger.DEFAULT_SINK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((app.image.ImageRenderer) session.imageRenderer).pendingSlots.size());
        assertEquals(5, session.playbackStage);
    }
}
