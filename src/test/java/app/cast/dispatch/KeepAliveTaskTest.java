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
import java.util.Arrays;
import java.util.Collections;

import app.task.DispatchRunnable;
import collect.HeaderBlock;
import com.google.android.exoplayer2.source.rtsp.a_2;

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

    @Test
    public void thePlayAnswerStartsTheKeepAliveOnTheSetupSession() {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        c_2 client = new c_2(null, "receiver", Uri.parse("rtsp://127.0.0.1:8554/live"), new RtspMessageChannel(wire));
        a_2 responses = new a_2(client);
        client.J.d(client.J.a(10, null, Collections.singletonMap("Transport", "RTP/AVP;unicast"), client.K));
        new DispatchRunnable(responses, HeaderBlock.copyOf(Arrays.asList("RTSP/1.0 200 OK", "CSeq: 0",
                "Session: sess-9;timeout=10", "Transport: RTP/AVP;unicast;client_port=5004-5005", "", "")), 4).run();
        client.J.d(client.J.a(6, client.N, Collections.emptyMap(), client.K));
        new DispatchRunnable(responses, HeaderBlock.copyOf(Arrays.asList("RTSP/1.0 200 OK", "CSeq: 1", "Session: sess-9",
                "", "")), 4).run();
        int sent = wire.size();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000L));
        String keepAlive = wire.toString(StandardCharsets.UTF_8).substring(sent);
        assertTrue(keepAlive, keepAlive.contains("CSeq: 2\r\n") && keepAlive.contains("Session: sess-9\r\n"));
    }
}
