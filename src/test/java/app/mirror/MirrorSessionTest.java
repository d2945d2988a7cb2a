package app.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import app.cache.net.LanEndpoint;
import app.cache.net.ReceiverRuntime;
import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MirrorSessionTest {

    @Test
    public void hostWaitsForTheRuntimeAndEndsOnceStopped() throws Exception {
        // The session only takes the application's context; the app's own startup is not run here.
        LabiReceiverApplication app = new LabiReceiverApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        MirrorSession session = new MirrorSession(app,
                new ReceiverContext(new ReceiverRuntime(), new LanEndpoint("192.0.2.10", "wlan0", "")), new byte[32], new byte[16], "Living room");

        session.tick();
        assertEquals("WAITING_RECEIVER", session.status.state);
        assertTrue(session.status.hostRunning);
        assertFalse(session.closed);

        session.close();
        session.tick();
        assertTrue(session.closed);
    }
}
