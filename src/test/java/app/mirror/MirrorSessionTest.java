package app.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.net.LanEndpoint;
import app.cache.net.ReceiverRuntime;
import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LabiReceiverApplication.class)
public class MirrorSessionTest {

    @Test
    public void hostWaitsForTheRuntimeAndEndsOnceStopped() throws Exception {
        LabiReceiverApplication app = (LabiReceiverApplication) RuntimeEnvironment.getApplication();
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
