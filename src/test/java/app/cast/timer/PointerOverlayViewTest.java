package app.cast.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pointer overlay: cast-pointer.v1 messages of the open session are applied in seq order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PointerOverlayViewTest {

    private static String pointer(String action, long seq) {
        return "{\"type\":\"pointer\",\"sessionId\":\"s1\",\"generationId\":5,\"targetId\":\"page-1\",\"action\":\""
                + action + "\",\"displayMode\":\"LASER\",\"contentRevision\":3,\"transformRevision\":1,\"seq\":" + seq
                + ",\"x\":0.25,\"y\":0.75,\"visible\":true}";
    }

    @Test
    public void laterPointersOfOneContentRevisionAreAppliedAndStaleOnesDropped() throws Exception {
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        PointerOverlayView view = new PointerOverlayView(RuntimeEnvironment.getApplication());
        SessionConfig config = new SessionConfig("s1", 5L, 1, "image", "REALTIME", "LASER",
                "ws://127.0.0.1:" + closedPort + "/pointer", "token-1", 3L);
        view.openSession(config);

        PointerOverlayView.handleMessage(view, config, pointer("ENTER", 1));
        shadowOf(Looper.getMainLooper()).idle();
        PointerOverlayView.handleMessage(view, config, pointer("MOVE", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2L, view.currentSession().durationMs);

        PointerOverlayView.handleMessage(view, config, pointer("MOVE", 2));
        shadowOf(Looper.getMainLooper()).idle();
        PointerOverlayView.handleMessage(view, config, pointer("CLICK", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2L, view.currentSession().durationMs);
        view.teardown("test-done");
    }
}
