package outbound;

import android.os.SystemClock;
import android.util.Base64;

import app.cast.timer.WebSocketCodec;
import app.playback.PlaybackAdapter;
import cast.extension.ActionTask;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An outbound WebSocket client session. ActionTask kind 3 connects and does the HTTP upgrade, then
 * runs runLoop on the non-blocking channel: received text frames are decoded by the codec; the
 * first accepted message must be the init, later ones go to the handler. Queued messages are sent
 * as masked text frames, heartbeats go out every HEARTBEAT_MS once the session is initialised,
 * and the session ends when no keep-alive arrives for KEEP_ALIVE_TIMEOUT_MS or a frame makes no
 * write progress for WRITE_PROGRESS_TIMEOUT_MS. The handler hears the reason in onClose.
 */
public class WebSocketSession implements AutoCloseable {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    public static final int QUEUE_CAPACITY = 32;
    public static final long HEARTBEAT_MS = 2_000L;
    public static final long KEEP_ALIVE_TIMEOUT_MS = 10_000L;
    public static final long WRITE_PROGRESS_TIMEOUT_MS = 5_000L;
    private static final int MAX_FRAME = 1 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Where to connect: the ws:// uri, the bearer token and the subprotocol. */
    public static final class Options {
        public final Object uri;
        public final Object token;
        public final Object protocol;

        public Options(Object uri, Object token, Object protocol) {
            this.uri = uri;
            this.token = token;
            this.protocol = protocol;
        }
    }

    public final Options options;
    public final MessageCodec codec;
    public final SessionHandler handler;
    public final Object lock = new Object();
    public final ArrayDeque<PendingMessage> queue = new ArrayDeque<>();
    public final AtomicBoolean closed = new AtomicBoolean();
    public volatile Socket socket;
    public volatile Selector selector;
    public volatile long lastWriteAt;
    public volatile long lastReadAt;
    public volatile long lastKeepAliveAt;
    public volatile boolean initAccepted;
    public Thread thread;
    private ByteBuffer control;
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

    /** options: a PlaybackAdapter of kind 26 holding the uri, token and subprotocol. */
    public WebSocketSession(PlaybackAdapter options, MessageCodec codec, SessionHandler handler) {
        this.options = new Options(options.primary, options.secondary, options.tertiary);
        this.codec = codec;
        this.handler = handler;
    }

    public static long nowMillis() {
        return SystemClock.elapsedRealtime();
    }

    /** Connects and runs the session on its own daemon thread. */
    public void start() {
        Thread started = new Thread(new ActionTask(3, this), "websocket-session");
        started.setDaemon(true);
        thread = started;
        started.start();
    }

    /** Ends the session; the handler hears "closed" unless another reason came first. */
    @Override
    public void close() {
        closed.set(true);
        Selector current = selector;
        if (current != null) current.wakeup();
    }

    /** 1 accepted, 2 queue full, 3 not sendable, 4 too large, 5 session stopped. */
    public int enqueue(String json) {
        if (json == null) return 3;
        String text = codec.encode(json);
        if (text == null) return 3;
        if (text.getBytes(UTF_8).length > codec.maxBytes(json)) return 4;
        synchronized (lock) {
            if (closed.get()) return 5;
            PendingMessage last = queue.peekLast();
            if (last != null && codec.canMerge(last.json, text)) {
                // The newer message replaces the queued one and keeps its place and age.
                queue.pollLast();
                queue.addLast(new PendingMessage(text, last.queuedAt));
            } else {
                if (queue.size() >= QUEUE_CAPACITY) return 2;
                queue.addLast(new PendingMessage(text, nowMillis()));
            }
        }
        Selector current = selector;
        if (current != null) current.wakeup();
        return 1;
    }

    public int send(String json) {
        return enqueue(json);
    }

    /** The HTTP response head of the upgrade, without the blank line. */
    public static String readHeaders(InputStream input) throws IOException {
        return WebSocketCodec.readHeaders(input);
    }

    /** "" when the upgrade response is valid for key and protocol, else the failure reason. */
    public static String validateHandshake(String headers, String key, String protocol) {
        String status = headers.split("\r\n", 2)[0];
        String[] parts = status.split(" ");
        if (parts.length < 2 || !"101".equals(parts[1])) {
            return "handshake_http_status_" + (parts.length < 2 ? "0" : parts[1]);
        }
        if (!"websocket".equalsIgnoreCase(WebSocketCodec.headerValue(headers, "Upgrade"))) {
            return "handshake_upgrade";
        }
        String expected;
        try {
            expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "handshake_digest";
        }
        if (!expected.equals(WebSocketCodec.headerValue(headers, "Sec-WebSocket-Accept"))) {
            return "handshake_accept";
        }
        if (protocol != null && protocol.length() > 0
                && !protocol.equals(WebSocketCodec.headerValue(headers, "Sec-WebSocket-Protocol"))) {
            return "handshake_protocol";
        }
        return "";
    }

    /** The reason reported for a failure in stage (connect, handshake or session). */
    public static String errorCode(String stage, Throwable error) {
        if (error instanceof SessionException) return error.getMessage();
        if (error instanceof SocketTimeoutException) return stage + "_timeout";
        if (error instanceof EOFException || error instanceof ClosedChannelException) return stage + "_closed";
        if (error instanceof IOException) return stage + "_io";
        return stage + "_failed";
    }

    /** Runs the established session until it closes; throws SessionException with the reason. */
    public void runLoop(SocketChannel channel, Selector selector, SelectionKey key) throws IOException {
        ByteBuffer input = ByteBuffer.allocate(64 * 1024);
        ByteBuffer output = null;
        long now = nowMillis();
        lastReadAt = now;
        lastKeepAliveAt = now;
        long writeStartedAt = 0L;
        long nextHeartbeatAt = now + HEARTBEAT_MS;
        while (!closed.get()) {
            if (output == null && control != null) {
                output = control;
                control = null;
                writeStartedAt = nowMillis();
            }
            if (output == null) {
                PendingMessage next;
                synchronized (lock) {
                    next = queue.pollFirst();
                }
                if (next != null) {
                    output = frame(1, next.json.getBytes(UTF_8));
                    writeStartedAt = nowMillis();
                }
            }
            key.interestOps(SelectionKey.OP_READ | (output != null ? SelectionKey.OP_WRITE : 0));
            selector.select(100L);
            selector.selectedKeys().clear();
            if (closed.get()) break;
            now = nowMillis();
            int read = channel.read(input);
            if (read < 0) throw new SessionException("session_closed");
            if (read > 0) {
                lastReadAt = now;
                input.flip();
                readFrames(input);
                input.compact();
            }
            if (output != null) {
                channel.write(output);
                if (!output.hasRemaining()) {
                    output = null;
                    lastWriteAt = nowMillis();
                } else if (now - writeStartedAt > WRITE_PROGRESS_TIMEOUT_MS) {
                    throw new SessionException("write_progress_timeout");
                }
            }
            if (initAccepted && now >= nextHeartbeatAt) {
                String heartbeat = handler.nextHeartbeat(this);
                if (heartbeat != null) enqueue(heartbeat);
                nextHeartbeatAt = now + HEARTBEAT_MS;
            }
            if (now - lastKeepAliveAt > KEEP_ALIVE_TIMEOUT_MS) {
                throw new SessionException("heartbeatTimeout");
            }
        }
        // Best effort: tell the peer the session ends.
        channel.write(frame(8, new byte[]{3, (byte) 0xE8}));
        throw new SessionException("closed");
    }

    private void readFrames(ByteBuffer input) throws IOException {
        while (input.remaining() >= 2) {
            int start = input.position();
            int b0 = input.get(start) & 0xFF;
            int b1 = input.get(start + 1) & 0xFF;
            long length = b1 & 0x7F;
            int header = 2;
            if (length == 126) {
                if (input.remaining() < 4) return;
                length = ((input.get(start + 2) & 0xFF) << 8) | (input.get(start + 3) & 0xFF);
                header = 4;
            } else if (length == 127) {
                if (input.remaining() < 10) return;
                length = input.getLong(start + 2);
                header = 10;
            }
            if (length < 0 || length > MAX_FRAME || length + header + 4 > input.capacity()) {
                throw new SessionException("session_frame_too_large");
            }
            boolean masked = (b1 & 0x80) != 0;
            int maskAt = start + header;
            if (masked) header += 4;
            if (input.remaining() < header + length) return;
            byte[] payload = new byte[(int) length];
            for (int i = 0; i < payload.length; i++) {
                byte b = input.get(start + header + i);
                payload[i] = masked ? (byte) (b ^ input.get(maskAt + (i & 3))) : b;
            }
            input.position(start + header + payload.length);
            onFrame((b0 & 0x80) != 0, b0 & 0x0F, payload);
        }
    }

    private void onFrame(boolean fin, int opcode, byte[] payload) throws IOException {
        switch (opcode) {
            case 8:
                throw new SessionException("remoteClosed");
            case 9:
                control = frame(10, payload);
                return;
            case 10:
                return;
            case 0:
            case 1:
                fragments.write(payload);
                if (!fin) return;
                String text = new String(fragments.toByteArray(), UTF_8);
                fragments.reset();
                deliver(text);
                return;
            default:
                // Binary and unknown frames are not part of these protocols.
        }
    }

    private void deliver(String text) throws IOException {
        Object message = codec.decode(text);
        if (message == null) return;
        if (!initAccepted) {
            if (!codec.isInit(message)) return;
            if (!handler.acceptInit(this, message)) throw new SessionException("init_rejected");
            initAccepted = true;
            lastKeepAliveAt = nowMillis();
            return;
        }
        if (codec.isKeepAlive(message)) lastKeepAliveAt = nowMillis();
        if (codec.isHeartbeat(message)) return;
        handler.onMessage(this, message);
    }

    /** One final client frame, masked as clients must. */
    public static ByteBuffer frame(int opcode, byte[] payload) {
        int length = payload.length;
        int header = length < 126 ? 2 : length <= 0xFFFF ? 4 : 10;
        ByteBuffer frame = ByteBuffer.allocate(header + 4 + length);
        frame.put((byte) (0x80 | opcode));
        if (length < 126) {
            frame.put((byte) (0x80 | length));
        } else if (length <= 0xFFFF) {
            frame.put((byte) (0x80 | 126));
            frame.putShort((short) length);
        } else {
            frame.put((byte) (0x80 | 127));
            frame.putLong(length);
        }
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        frame.put(mask);
        for (int i = 0; i < length; i++) {
            frame.put((byte) (payload[i] ^ mask[i & 3]));
        }
        frame.flip();
        return frame;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "WebSocketSession[%s]", options.uri);
    }
}
