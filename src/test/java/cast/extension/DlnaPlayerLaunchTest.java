package cast.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
}
