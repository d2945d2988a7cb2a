package app.access;

import app.cast.timer.DispatchTask;
import app.gateway.LanGateway;
import app.playback.DummyPlayerComponents;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The runtime controller's LAN entry: a TCP listener whose clients send length-prefixed UTF-8
 * JSON frames (4-byte big-endian length, at most 65,536 bytes). The first frame is a hello that
 * attaches the controller through the access-link service and registers its LAN route; later
 * frames are controller commands for the gateway, answered frame by frame, and the route's
 * queued facts are written back after every command and every read timeout.
 */
public final class LanListener implements AutoCloseable {
    public static final int MAX_FRAME_BYTES = 65_536;
    public static final int MAX_CLIENTS = 8;
    public static final int MAX_FACTS_PER_TICK = 32;

    public final LanGateway routeStore;
    public final CommandRouter controllerRegistry;
    public final AccessLinkService accessLinks;
    public final DummyPlayerComponents clock;
    public final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    public final ThreadPoolExecutor executor;
    public volatile ServerSocket serverSocket;
    public volatile Thread acceptThread;
    public volatile boolean closed;
    public volatile String ownerSpkiSha256 = "";

    public LanListener(LanGateway routeStore, CommandRouter controllerRegistry, AccessLinkService accessLinks,
            DummyPlayerComponents clock) {
        this.routeStore = routeStore;
        this.controllerRegistry = controllerRegistry;
        this.accessLinks = accessLinks;
        this.clock = clock;
        // One thread per connected controller; a ninth client is rejected by the accept loop.
        this.executor = new ThreadPoolExecutor(0, MAX_CLIENTS, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new NamedThreadFactory("runtime-lan-client"), new ThreadPoolExecutor.AbortPolicy());
    }

    /** Binds all interfaces on the port (0 picks a free one), starts accepting and returns the port. */
    public synchronized int start(int preferredPort, String ownerSpkiSha256) throws IOException {
        if (closed) {
            throw new IllegalStateException("LAN listener is closed");
        }
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        if (preferredPort < 0 || preferredPort > 65535) {
            throw new IllegalArgumentException("LAN port is invalid");
        }
        this.ownerSpkiSha256 = ownerSpkiSha256 == null ? "" : ownerSpkiSha256;
        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(preferredPort));
        } catch (IOException | RuntimeException error) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw error;
        }
        serverSocket = socket;
        Thread thread = new Thread(new DispatchTask(6, this), "runtime-lan-listener");
        thread.setDaemon(true);
        acceptThread = thread;
        thread.start();
        return socket.getLocalPort();
    }

    public int getLocalPort() {
        ServerSocket socket = serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * Reads the hello, attaches the controller ("attach", "reattach" or "exchange" with its
     * request) and registers its LAN route. Answers with one frame either way; returns the route
     * identity (generation, controller id, route id) when accepted, else null.
     */
    public SessionInfo handleRequest(OutputStream out, String hello) throws IOException {
        if (hello == null || closed) {
            return null;
        }
        String reason;
        try {
            JSONObject frame = new JSONObject(hello);
            if (!"runtime-controller-hello/1".equals(frame.optString("profile", ""))) {
                reason = "UNSUPPORTED_PROFILE";
            } else {
                String controllerId = LanGateway.requireShortText(frame.getString("controllerId"), "controllerId");
                String routeId = LanGateway.requireShortText(frame.getString("routeId"), "routeId");
                long routeGeneration = frame.getLong("routeGeneration");
                String mode = frame.getString("mode");
                String request = frame.getJSONObject("request").toString();
                GrantResult grant;
                if ("attach".equals(mode)) {
                    grant = accessLinks.attachController(request);
                } else if ("reattach".equals(mode)) {
                    grant = accessLinks.reattachController(request);
                } else if ("exchange".equals(mode)) {
                    grant = accessLinks.exchangeAccessLink(request);
                } else {
                    grant = GrantResult.EMPTY;
                }
                if (!grant.granted) {
                    reason = "NOT_AUTHORIZED";
                } else if (!routeStore.registerRoute(routeGeneration, controllerId, routeId)) {
                    reason = "ROUTE_REJECTED";
                } else {
                    writeFrame(out, new JSONObject()
                            .put("profile", "runtime-controller-hello-result/1")
                            .put("accepted", true)
                            .put("businessSessionId", grant.businessSessionId)
                            .put("ownerSpkiSha256", ownerSpkiSha256)
                            .toString());
                    return new SessionInfo(routeGeneration, controllerId, routeId);
                }
            }
        } catch (JSONException | IllegalArgumentException | IllegalStateException error) {
            reason = "INVALID_HELLO";
        }
        try {
            writeFrame(out, new JSONObject()
                    .put("profile", "runtime-controller-hello-result/1")
                    .put("accepted", false)
                    .put("reason", reason)
                    .toString());
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * One connected controller, on its executor thread: waits out read timeouts for the hello,
     * then answers each command with the gateway's reply (a command the gateway refuses gets none)
     * and writes the route's facts after every command and every read timeout. A frame over the
     * limit or a broken stream ends the connection; its route is unregistered and the socket closed.
     */
    public void serve(Socket socket) {
        SessionInfo route = null;
        try {
            InputStream in = new java.io.BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String hello = null;
            while (hello == null && !closed) {
                try {
                    hello = readFrame(in);
                    if (hello == null) {
                        return;
                    }
                } catch (java.net.SocketTimeoutException idle) {
                }
            }
            route = handleRequest(out, hello);
            while (route != null && !closed) {
                String frame;
                try {
                    frame = readFrame(in);
                } catch (java.net.SocketTimeoutException idle) {
                    sendRouteSnapshot(out, route);
                    continue;
                }
                if (frame == null) {
                    return;
                }
                String reply = routeStore.processControllerCommand(frame, controllerRegistry);
                if (reply != null) {
                    writeFrame(out, reply);
                }
                sendRouteSnapshot(out, route);
            }
        } catch (IOException | RuntimeException ended) {
        } finally {
            if (route != null) {
                routeStore.unregisterRoute(route.generation, route.sessionId, route.startedAt);
            }
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    /** Writes the facts queued for this controller's route, oldest first. */
    public void sendRouteSnapshot(OutputStream out, SessionInfo session) throws IOException {
        List<String> facts = routeStore.drain(session.startedAt, session.generation, false, MAX_FACTS_PER_TICK);
        for (String fact : facts) {
            writeFrame(out, fact);
        }
    }

    /** One frame, or null at a clean end of stream before its length. */
    public static String readFrame(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        int length = first << 24;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int next = in.read();
            if (next < 0) {
                throw new EOFException("LAN frame header truncated");
            }
            length |= next << shift;
        }
        if (length < 0 || length > MAX_FRAME_BYTES) {
            throw new IOException("LAN frame too large");
        }
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int count = in.read(body, read, length - read);
            if (count < 0) {
                throw new EOFException("LAN frame truncated");
            }
            read += count;
        }
        return new String(body, LanGateway.UTF8);
    }

    public static void writeFrame(OutputStream out, String payload) throws IOException {
        byte[] body = payload.getBytes(LanGateway.UTF8);
        if (body.length > MAX_FRAME_BYTES) {
            throw new IOException("LAN frame too large");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(body.length + 4);
        frame.write(body.length >>> 24);
        frame.write(body.length >>> 16);
        frame.write(body.length >>> 8);
        frame.write(body.length);
        frame.write(body, 0, body.length);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    public static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
        executor.shutdownNow();
    }
}
