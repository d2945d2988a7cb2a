package app.cast.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pointer channel's cast-pointer.v1 client against a sender's WebSocket endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PointerChannelTest {

    @Test
    public void clientShakesHandsAnswersSessionInitAndAppliesPointers() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread sender = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                String head = WebSocketCodec.readHeaders(in);
                received.add(WebSocketCodec.headerValue(head, "Authorization"));
                String accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(
                        (WebSocketCodec.headerValue(head, "Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Protocol: cast-pointer.v1\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                WebSocketCodec.writeFrame(out, 1, ("{\"type\":\"session_init\",\"protocolVersion\":1,\"sessionId\":\"s1\","
                        + "\"generationId\":5,\"contentRevision\":3,\"syncMode\":\"REALTIME\",\"displayMode\":\"LASER\","
                        + "\"targetId\":\"page-1\",\"transformRevision\":1}").getBytes(StandardCharsets.UTF_8));
                while (true) {
                    String text = new String(WebSocketCodec.readFrame(in).payload, StandardCharsets.UTF_8);
                    received.add(text);
                    if (text.contains("session_ready")) {
                        WebSocketCodec.writeFrame(out, 1, ("{\"type\":\"pointer\",\"sessionId\":\"s1\",\"generationId\":5,"
                                + "\"targetId\":\"page-1\",\"action\":\"ENTER\",\"displayMode\":\"LASER\",\"contentRevision\":3,"
                                + "\"transformRevision\":1,\"seq\":1,\"x\":0.25,\"y\":0.75,\"visible\":true}")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception closed) {
                // The test closed the endpoint.
            }
        });
        sender.setDaemon(true);
        sender.start();
        PointerOverlayView view = new PointerOverlayView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1920, 1080);
        SessionConfig config = new SessionConfig("s1", 5L, 1, "image", "REALTIME", "LASER",
                "ws://127.0.0.1:" + server.getLocalPort() + "/pointer", "token-1", 3L);
        try {
            view.openSession(config);
            assertEquals("Bearer token-1", received.poll(5, TimeUnit.SECONDS));
            String ready = received.poll(5, TimeUnit.SECONDS);
            assertTrue(ready, ready.contains("\"type\":\"session_ready\",\"sessionId\":\"s1\",\"generationId\":5"));
            for (int i = 0; i < 200 && view.currentSession().durationMs != 1L; i++) {
                Thread.sleep(10L);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1L, view.currentSession().durationMs);
            // The client keeps the channel alive with heartbeats.
            String next = received.poll(3, TimeUnit.SECONDS);
            assertTrue(next, next.contains("\"type\":\"heartbeat\""));
        } finally {
            view.teardown("test-done");
            server.close();
        }
    }
}
