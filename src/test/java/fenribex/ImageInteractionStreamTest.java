package fenribex;

import static com.jalrobex.labi.cast.receiver.AppProcess.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.cache.net.ReceiverRuntime;
import app.capability.PlaybackSession;
import app.task.SampleDataQueue;
import app.update.BitMatrix;
import cast.extension.CastHandler;
import cast.extension.ExtensionCommandHandler;
import cast.extension.SoapUtils;
import com.jalrobex.labi.cast.receiver.AppProcess;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image interaction stream (CastExtension:2 StartImageInteractionStream): the TV connects to the sender's WebSocket
 * and syncs the shown group's zoom and pan with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageInteractionStreamTest {
    private static final String EXTENSION = "urn:schemas-pelvilia-com:service:CastExtension:2#";
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123";
    private static final String WINDOW = ",\"windowId\":\"g1:slot-0\",\"imageId\":\"a\",\"baseCanvasRevision\":";

    /** Turns the main looper (and its clock) 20 ms at a time, at most 250 times, until condition holds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20L);
        }
        return condition.getAsBoolean();
    }

    private static String message(String type, long seq, String gestureId, String rest) {
        return "{\"type\":\"" + type + "\",\"protocolVersion\":1,\"sessionId\":\"s1\",\"generationId\":1,\"groupId\":\"g1\","
                + "\"canvasId\":\"g1\",\"gestureId\":\"" + gestureId + "\",\"gestureOwner\":\"sender\",\"seq\":" + seq
                + ",\"monotonicTimeUs\":" + (1000L + seq) + rest + "}";
    }

    private static String viewport(String zoom, String centerX) {
        return ",\"targetViewport\":{\"baseFitMode\":\"fitInside\",\"zoomFactor\":" + zoom + ",\"centerX\":" + centerX
                + ",\"centerY\":0.5}";
    }

    /** The phone's side of the stream: a WebSocket server that acks each heartbeat of the TV. */
    private static final class Phone {
        final ServerSocket server = new ServerSocket(0);
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        volatile String upgrade = "";
        volatile OutputStream out;

        Phone() throws Exception {
            Thread reader = new Thread(this::serve);
            reader.setDaemon(true);
            reader.start();
        }

        void serve() {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
                upgrade = head.toString();
                String key = upgrade.split("Sec-WebSocket-Key: ")[1].split("\r\n")[0];
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
                out = socket.getOutputStream();
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Protocol: cast-interaction.v1\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                long acks = 100L;
                while (true) {
                    int opcode = in.read() & 0x0F;
                    int length = in.read() & 0x7F;
                    if (length == 126) length = (in.read() << 8) | in.read();
                    byte[] mask = in.readNBytes(4);
                    byte[] payload = in.readNBytes(length);
                    for (int i = 0; i < length; i++) payload[i] ^= mask[i & 3];
                    String text = opcode == 8 ? "close" : new String(payload, StandardCharsets.UTF_8);
                    received.add(text);
                    if (opcode == 8) return;
                    if (text.startsWith("{\"type\":\"heartbeat\",")) send(message("heartbeat_ack", ++acks, "hb", ""));
                }
            } catch (Exception ended) {
                received.add("ended");
            }
        }

        synchronized void send(String text) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x81);
            if (data.length < 126) {
                frame.write(data.length);
            } else {
                frame.write(126);
                frame.write(data.length >> 8);
                frame.write(data.length & 0xFF);
            }
            frame.write(data);
            out.write(frame.toByteArray());
        }

        /** The next message of the TV that starts with prefix, within the looper's 5 s. */
        String next(String prefix) throws InterruptedException {
            String[] found = {null};
            await(() -> {
                for (String text = received.poll(); text != null; text = received.poll()) {
                    if (text.startsWith(prefix)) {
                        found[0] = text;
                        return true;
                    }
                }
                return false;
            });
            assertNotNull("no " + prefix, found[0]);
            return found[0];
        }
    }

    /**
     * The app's start switches the stream on; the TV connects, its heartbeats are acked, a zoom is shown on the next
     * frame and committed, GetImageGroupState follows the commits, an older seq is dropped and Stop closes the socket.
     */
    @Test
    public void aSenderZoomsAndPansTheShownGroupOverTheStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
        // The app starts on its home screen and the user accepts the legal terms: the receiver starts.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PlaybackActivity> screen = null;
        ReceiverRuntime runtime = ReceiverRuntime.INSTANCE;
        try {
            View[] agree = {null};
            await(() -> ShadowDialog.getLatestDialog() != null
                    && (agree[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意并继续")) != null);
            agree[0].performClick();
            await(() -> "AUTO_LAUNCH".equals(runtime.getSenderStatus().actionType));
            SoapUtils soap = runtime.currentService().routeState.soapUtils;
            // The group waits for the player screen, which the system brings up on the receiver's request.
            FutureTask<String> set = new FutureTask<>(() -> soap.dispatch(EXTENSION + "SetImageGroup", "<Manifest>{\"groupId\":\"g1\","
                    + "\"items\":[{\"id\":\"a\",\"url\":\"" + base + "a.png\"},{\"id\":\"b\",\"url\":\"" + base + "b.png\"}]}"
                    + "</Manifest><WindowCount>2</WindowCount>"));
            new Thread(set).start();
            Intent[] started = {null};
            await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            screen = Robolectric.buildActivity(PlaybackActivity.class, started[0]).setup();
            await(set::isDone);
            assertTrue(set.get(), set.get().contains("<HasImageGroup>1</HasImageGroup>"));
            assertTrue("the group is shown", await(() -> runtime.playbackSession.playbackStage == 5));

            // The phone's WebSocket, on one of this machine's LAN addresses (the TV connects to LAN peers only).
            String host = lanHost();
            SoapUtils.extraLocal.set(host);
            Phone phone = new Phone();
            String start = soap.dispatch(EXTENSION + "StartImageInteractionStream", "<SessionId>s1</SessionId>"
                    + "<GenerationId>1</GenerationId><GroupId>g1</GroupId><CanvasId>g1</CanvasId><ProtocolVersion>1</ProtocolVersion>"
                    + "<Endpoint>ws://" + host + ":" + phone.server.getLocalPort() + "/interaction</Endpoint><Token>" + TOKEN + "</Token>");
            assertTrue(start, start.contains("<Accepted>1</Accepted>"));
            assertTrue(await(() -> phone.out != null));
            assertTrue(phone.upgrade, phone.upgrade.contains("Authorization: Bearer " + TOKEN)
                    && phone.upgrade.contains("Sec-WebSocket-Protocol: cast-interaction.v1"));
            phone.send(message("session_init", 1, "hb", ",\"maxEventRateHz\":30"));
            assertTrue(phone.next("{\"type\":\"session_ready\",").contains("\"canvasRevision\":1"));
            // The TV's heartbeats are acked and the session stays up.
            phone.next("{\"type\":\"heartbeat\",");
            phone.next("{\"type\":\"heartbeat\",");

            // A zoom: shown on the next frame (not seq milliseconds later), then committed.
            phone.send(message("gesture_begin", 5, "z", WINDOW + 1 + viewport("1.0", "0.5")));
            phone.send(message("viewport_target", 6000, "z", WINDOW + 1 + viewport("2.0", "0.5")));
            assertTrue(phone.next("{\"type\":\"viewport_applied\",").contains("\"lastAppliedSeq\":6000"));
            phone.send(message("gesture_end", 6001, "z", WINDOW + 1 + viewport("2.0", "0.5") + ",\"operationId\":\"op-1\""));
            String zoomed = phone.next("{\"type\":\"commit_result\",");
            assertTrue(zoomed, zoomed.contains("\"accepted\":true") && zoomed.contains("\"revision\":2"));
            String group = soap.dispatch(EXTENSION + "GetImageGroupState", "").replace("&quot;", "\"");
            assertTrue(group, group.contains("\"revision\":2") && group.contains("\"zoomFactor\":2.0,\"centerX\":0.5"));

            // A pan likewise; then an older seq is dropped.
            phone.send(message("gesture_begin", 6002, "p", WINDOW + 2 + viewport("2.0", "0.5")));
            phone.send(message("viewport_target", 6003, "p", WINDOW + 2 + viewport("2.0", "0.3")));
            phone.send(message("gesture_end", 6004, "p", WINDOW + 2 + viewport("2.0", "0.3") + ",\"operationId\":\"op-2\""));
            assertTrue(phone.next("{\"type\":\"commit_result\",").contains("\"revision\":3"));
            group = soap.dispatch(EXTENSION + "GetImageGroupState", "").replace("&quot;", "\"");
            assertTrue(group, group.contains("\"revision\":3") && group.contains("\"zoomFactor\":2.0,\"centerX\":0.3"));
            phone.send(message("gesture_begin", 10, "old", WINDOW + 3 + viewport("3.0", "0.5")));
            String status = "";
            for (int i = 0; i < 20 && !status.contains("<DroppedCount>1<"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20L);
                status = soap.dispatch(EXTENSION + "GetImageInteractionStreamStatus", "<SessionId>s1</SessionId><GenerationId>1</GenerationId>");
            }
            assertTrue(status, status.contains("<Status>ACTIVE</Status>") && status.contains("<LastReceivedSeq>6004<")
                    && status.contains("<DroppedCount>1<") && status.contains("<ActiveGestureId></ActiveGestureId>"));

            String stop = soap.dispatch(EXTENSION + "StopImageInteractionStream", "<SessionId>s1</SessionId><GenerationId>1</GenerationId>");
            assertTrue(stop, stop.contains("<Accepted>1</Accepted><Status>STOPPED</Status>"));
            assertEquals("close", phone.next("close"));
        } finally {
            SoapUtils.extraLocal.remove();
            images.stop(0);
            if (screen != null) screen.pause().stop().destroy();
            home.pause().stop().destroy();
            AppProcess.reset();
        }
    }

    /** A site-local IPv4 or unique-local IPv6 address of this machine, as a URI host. */
    private static String lanHost() throws Exception {
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (address.isSiteLocalAddress()) return address.getHostAddress();
                if (address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC) {
                    return "[" + address.getHostAddress().split("%")[0] + "]";
                }
            }
        }
        throw new AssertionError("this machine has no LAN address");
    }


    /** A heartbeat_ack of the stream's own session keeps it alive; another session's does not. */
    @Test
    public void onlyTheSessionsOwnHeartbeatAckKeepsTheStreamAlive() {
        SampleDataQueue session = new SampleDataQueue("s1", 1L, "g1", "g1", 1, "ws://127.0.0.1:9/i", TOKEN);
        CastHandler codec = new CastHandler(10, new BitMatrix(new FenriBexEngine(new PlaybackSession()), session));
        assertTrue(codec.isKeepAlive(codec.decode(message("heartbeat_ack", 2, "hb", ""))));
        assertFalse(codec.isKeepAlive(codec.decode(message("heartbeat_ack", 2, "hb", "").replace("\"s1\"", "\"s2\""))));
    }

    /** A stop of the recorded session is answered as stopped, for that session, and clears the record. */
    @Test
    public void aStoppedSessionIsAnsweredAsStoppedAndItsRecordCleared() throws Exception {
        ExtensionCommandHandler handler = new ExtensionCommandHandler(2);
        handler.active = new FenriBexEngine(new PlaybackSession());
        SampleDataQueue session = new SampleDataQueue("s1", 1L, "g1", "g1", 1, "ws://" + lanHost() + ":9/i", TOKEN);
        assertTrue(handler.startImageInteraction(session).accepted);
        SessionStatus stopped = handler.stopImageInteraction(1L, "s1");
        assertTrue(stopped.accepted);
        assertEquals("STOPPED", stopped.status);
        assertEquals("s1", stopped.sessionId);
        assertSame(SyncEngine.NONE, handler.pending);
        assertEquals("", handler.sessionId);
    }
}
