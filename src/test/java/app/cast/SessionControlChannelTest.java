package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The session-control client (cast-session/1): hello with the invite's token, hello_ack, then business frames. */
public class SessionControlChannelTest {

    private static ReceiverEndpoint invite(int port) {
        return new ReceiverEndpoint("req-1", "sender-1", "Living room", "", "Title", "", "video", "exo",
                "session-1", "tcp://127.0.0.1:" + port, "cast-session/1", "token-1", 1, false, "", false, false, 1,
                3L, 7L, "video", 1000L, 8000L, 1);
    }

    /** Plays the phone: answers the hello with the given status and keeps the frames it reads. */
    private static Thread phone(ServerSocket server, String status, int frames, List<String> received) {
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                received.add(SessionControlChannel.readFrame(in));
                out.write(SessionControlChannel.encodeFrame("{\"type\":\"hello_ack\",\"status\":\"" + status + "\"}"));
                out.flush();
                for (int i = 1; i < frames; i++) {
                    received.add(SessionControlChannel.readFrame(in));
                }
            } catch (IOException ignored) {
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void anAcceptedHelloOpensTheSessionAndFramesReachThePhone() throws Exception {
        List<String> received = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread phone = phone(server, "accepted", 2, received);
            SessionControlChannel channel = new SessionControlChannel();
            channel.connect(invite(server.getLocalPort()), null);
            assertTrue(channel.isConnected());
            channel.sendFrame("{\"type\":\"heartbeat\"}");
            phone.join(3000);
            channel.disconnect();
        }
        assertEquals(2, received.size());
        assertEquals("hello", SessionControlChannel.readStringField(received.get(0), "type"));
        assertEquals("token-1", SessionControlChannel.readStringField(received.get(0), "token"));
        assertEquals("session-1", SessionControlChannel.readStringField(received.get(0), "sessionId"));
        assertEquals("{\"type\":\"heartbeat\"}", received.get(1));
    }

    @Test
    public void aRejectedHelloFailsTheConnect() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread phone = phone(server, "rejected", 1, new ArrayList<>());
            SessionControlChannel channel = new SessionControlChannel();
            try {
                channel.connect(invite(server.getLocalPort()), null);
                fail("a rejected hello must not connect");
            } catch (IOException expected) {
                assertEquals("session-control hello was rejected", expected.getMessage());
            }
            assertFalse(channel.isConnected());
            phone.join(3000);
        }
    }
}
