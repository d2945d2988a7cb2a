package app.cast.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.source.rtsp.RtspMessageChannel;
import com.google.android.exoplayer2.source.rtsp.c_2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** RTSP keep-alive: the session is kept open by a request on the client's session every interval until closed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeepAliveTaskTest {

    @Test
    public void sendsOnTheSessionEveryIntervalUntilClosed() {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        c_2 client = new c_2(null, "receiver", Uri.parse("rtsp://127.0.0.1:8554/live"), new RtspMessageChannel(wire));
        client.N = "sess-7";
        KeepAliveTask keepAlive = new KeepAliveTask(client, 1000L);

        keepAlive.run();
        String first = wire.toString(StandardCharsets.UTF_8);
        assertTrue(first, first.startsWith("OPTIONS rtsp://127.0.0.1:8554/live RTSP/1.0\r\n"));
        assertTrue(first, first.contains("Session: sess-7\r\n"));
        assertTrue(first, first.contains("CSeq: 0\r\n"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000L));
        assertTrue(wire.toString(StandardCharsets.UTF_8).contains("CSeq: 1\r\n"));

        keepAlive.close();
        int sent = wire.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000L));
        assertEquals(sent, wire.size());
    }
}
