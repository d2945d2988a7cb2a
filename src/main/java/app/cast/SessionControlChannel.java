/*
 * Speaks a length-prefixed JSON protocol over TCP with a session-control peer. connect opens the
 * socket and exchanges hello and hello_ack under a 2-second read timeout. It then marks the
 * SessionConnection ready and starts a watchdog plus writer and reader threads. sendFrame adds
 * outgoing frames to a bounded queue and trySendLatest fills a one-frame slot, and SessionIoTask
 * drains both. The epoch counter, guarded by lock, lets disconnect or a newer connect invalidate
 * an attempt in progress, and failSession detaches the active session and notifies its listener.
 */
package app.cast;

import app.playback.PlaybackAdapter;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

public final class SessionControlChannel implements TransportChannel {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public volatile SessionConnection activeSession;
    /**
     * Raised by every connect and disconnect; connect compares its own value against it to detect
     * that it has been superseded.
     */
    public long epoch;
    public final Object lock = new Object();

    public final void connect(ReceiverEndpoint endpoint, PlaybackAdapter listener) throws IOException {
        if (endpoint == null || !endpoint.isValid()) {
            throw new IOException("session-control invite is incomplete");
        }
        disconnect();
        long connectEpoch;
        synchronized (this.lock) {
            connectEpoch = this.epoch + 1L;
            this.epoch = connectEpoch;
        }
        URI uri;
        try {
            uri = URI.create(endpoint.endpointUri);
        } catch (IllegalArgumentException error3) {
            throw new IOException("invalid session-control URL", error3);
        }
        if (!endpoint.hasValidEndpoint()) {
            throw new IOException("session-control URL must be tcp://host:port");
        }
        Socket socket = new Socket();
        SessionConnection session = null;
        IOException error;
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 2000);
            // This read timeout bounds only the handshake below; it is reset to 0, meaning no
            // timeout, once the hello is accepted.
            socket.setSoTimeout(2000);
            session = new SessionConnection(socket, new DataInputStream(new BufferedInputStream(socket.getInputStream())), new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())), listener);
            synchronized (this.lock) {
                // If disconnect or another connect ran in the meantime, the epoch has moved on and
                // this attempt is abandoned.
                if (connectEpoch != this.epoch) {
                    throw new IOException("session-control connection was superseded");
                }
                this.activeSession = session;
            }
            DataOutputStream output = session.output;
            output.write(encodeFrame(buildHelloJson(endpoint)));
            output.flush();
            String hello = readFrame(session.input);
            // Both type hello_ack and status accepted are required; a missing field reads as ""
            // and fails the check.
            if (!"hello_ack".equals(readStringField(hello, "type")) || !"accepted".equals(readStringField(hello, "status"))) {
                throw new IOException("session-control hello was rejected");
            }
            socket.setSoTimeout(0);
            synchronized (this.lock) {
                // Checked again after the handshake, because the session may have been replaced or
                // closed while waiting for the reply.
                if (connectEpoch != this.epoch || this.activeSession != session || !session.open) {
                    throw new IOException("session-control connection was closed");
                }
                session.ready = true;
            }
            if (!startWorkers(session)) {
                throw new IOException("session-control connection was closed before workers started");
            }
            return;
        } catch (IOException error2) {
            error = error2;
        }
        // A session that was built is detached and closed, which also closes its socket; otherwise
        // only the raw socket is closed. The IOException is then rethrown.
        if (session != null) {
            disconnectSession(session);
        } else {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        throw error;
    }

    /**
     * Clears activeSession only if it still points at this session, so a stale cleanup never
     * detaches a newer session.
     */
    public final void disconnectSession(SessionConnection session) {
        synchronized (this.lock) {
            if (this.activeSession == session) {
                this.activeSession = null;
            }
        }
        session.close();
    }

    /**
     * Encoding runs first, so an empty or oversized payload throws before the queue is touched. At
     * most 16 frames may wait; a full queue, a missing session, or a session that is closed or not
     * ready all throw. Queuing discards any frame in the latest-only slot.
     */
    public final void sendFrame(String json) throws IOException {
        byte[] frame = encodeFrame(json);
        SessionConnection session = this.activeSession;
        boolean sent = false;
        if (session != null) {
            synchronized (session.lock) {
                if (session.open && session.ready && session.queue.size() < 16) {
                    session.pendingWrite = null;
                    session.queue.addLast(frame);
                    session.lock.notifyAll();
                    sent = true;
                }
            }
        }
        if (!sent) {
            throw new IOException("session-control business queue is unavailable");
        }
    }

    /**
     * Acts only on the session that is still active, so when the watchdog, writer and reader all
     * report one session, only the first call closes it and notifies the listener, outside lock.
     */
    public final void failSession(SessionConnection session, String reason) {
        PlaybackAdapter listener;
        synchronized (this.lock) {
            if (this.activeSession != session) {
                return;
            }
            this.activeSession = null;
            listener = session.listener;
        }
        session.close();
        if (listener != null) {
            listener.onCommandComplete(reason);
        }
    }

    public final boolean isConnected() {
        SessionConnection current = this.activeSession;
        return current != null && current.ready && current.open;
    }

    /**
     * Bumping the epoch makes a connect that is still in progress fail its supersede check.
     */
    public final void disconnect() {
        SessionConnection current;
        synchronized (this.lock) {
            this.epoch++;
            current = this.activeSession;
            this.activeSession = null;
        }
        if (current != null) {
            current.close();
        }
    }

    /**
     * The watchdog runs every 50 ms after a 50 ms start, and scheduling on a shut-down scheduler
     * throws and returns false. Both I/O threads are daemons.
     */
    public final boolean startWorkers(SessionConnection session) {
        try {
            session.scheduler.scheduleWithFixedDelay(new SessionIoTask(this, session, 0), 50L, 50L, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            return false;
        }
        if (!session.open) {
            return false;
        }
        Thread writer = new Thread(new SessionIoTask(this, session, 1), "cast-session-control-writer");
        writer.setDaemon(true);
        Thread reader = new Thread(new SessionIoTask(this, session, 2), "cast-session-control-reader");
        reader.setDaemon(true);
        writer.start();
        reader.start();
        return true;
    }

    /**
     * Never throws; returns false if encoding fails, a write is in progress or frames are queued.
     * Otherwise it overwrites any unsent frame in the slot, so only the newest one is sent.
     */
    public final boolean trySendLatest(String json) {
        byte[] frame;
        try {
            frame = encodeFrame(json);
        } catch (IOException e) {
            return false;
        }
        SessionConnection session = this.activeSession;
        if (session != null) {
            synchronized (session.lock) {
                if (session.open && session.ready && !session.writing && session.queue.isEmpty()) {
                    session.pendingWrite = frame;
                    session.lock.notifyAll();
                    return true;
                }
            }
        }
        return false;
    }

    /** Prefixes the UTF-8 payload with its length as a big-endian int. */
    public static byte[] encodeFrame(String json) throws IOException {
        // The payload must be 1..16384 bytes after UTF-8 encoding, and a null json gives zero
        // bytes and is rejected. For example, a 300-byte payload gets the prefix 0, 0, 1, 44.
        byte[] bytes = json == null ? new byte[0] : json.getBytes(UTF8);
        if (bytes.length == 0 || bytes.length > 16384) {
            throw new IOException("session-control payload size is invalid");
        }
        byte[] out = new byte[bytes.length + 4];
        out[0] = (byte) (bytes.length >>> 24);
        out[1] = (byte) (bytes.length >>> 16);
        out[2] = (byte) (bytes.length >>> 8);
        out[3] = (byte) bytes.length;
        System.arraycopy(bytes, 0, out, 4, bytes.length);
        return out;
    }

    public static String readFrame(DataInputStream input) throws IOException {
        int size = input.readInt();
        // Uses the same 1..16384 bound as encodeFrame; readFully blocks until the whole payload
        // arrives and throws EOFException if the stream ends early.
        if (size <= 0 || size > 16384) {
            throw new IOException("session-control frame length is invalid");
        }
        byte[] payload = new byte[size];
        input.readFully(payload);
        return new String(payload, UTF8);
    }

    /**
     * Sends receiver generation and event sequence as 0 and receiverEpochId as "", and appends the
     * escaped token after the header.
     */
    public static String buildHelloJson(ReceiverEndpoint endpoint) {
        return "{\"type\":\"hello\"," + headerFields(endpoint.connectTimeoutMillis, 0L, endpoint.readTimeoutMillis, 0L, endpoint.appId, "") + ",\"token\":\"" + escapeJson(endpoint.token) + "\"}";
    }

    /**
     * Produces comma-separated members without braces, starting with the "cast-session/1" protocol
     * tag, for callers to embed inside an object.
     */
    public static String headerFields(long senderGeneration, long receiverGeneration, long mediaRevision, long eventSeq, String sessionId, String receiverEpochId) {
        StringBuilder builder = new StringBuilder("\"protocol\":\"cast-session/1\",\"sessionId\":\"");
        builder.append(escapeJson(sessionId));
        builder.append("\",\"senderGeneration\":");
        builder.append(senderGeneration);
        ReceiverConstants.appendLong(builder, ",\"mediaRevision\":", mediaRevision, ",\"eventSeq\":");
        builder.append(eventSeq);
        ReceiverConstants.appendLong(builder, ",\"receiverGeneration\":", receiverGeneration, ",\"receiverEpochId\":\"");
        return builder.append(escapeJson(receiverEpochId)).append("\"").toString();
    }

    /**
     * session_terminal and heartbeat each get their own shape; any other type, including null,
     * produces session_state with a nested state object.
     */
    public static String buildStatusJson(String type, PlaybackStats snapshot) {
        String sessionId = snapshot.sessionId;
        String header = headerFields(snapshot.durationMs, snapshot.positionMs, snapshot.bufferedMs, snapshot.droppedFrames, sessionId, snapshot.mediaUrl);
        if ("session_terminal".equals(type)) {
            return "{\"type\":\"session_terminal\"," + header + ",\"receiverElapsedMs\":" + snapshot.renderedFrames + ",\"terminalReason\":\"" + escapeJson(snapshot.errorMessage) + "\",\"errorCode\":\"" + escapeJson(snapshot.debugInfo) + "\"}";
        }
        if ("heartbeat".equals(type)) {
            return "{\"type\":\"heartbeat\"," + header + ",\"receiverElapsedMs\":" + snapshot.renderedFrames + ",\"playbackState\":\"" + escapeJson(snapshot.mimeType) + "\",\"health\":\"" + escapeJson(snapshot.streamLabel) + "\"}";
        }
        return "{\"type\":\"session_state\"," + header + ",\"receiverElapsedMs\":" + snapshot.renderedFrames + ",\"state\":{\"sessionPhase\":\"" + escapeJson(snapshot.codec) + "\",\"playbackState\":\"" + escapeJson(snapshot.mimeType) + "\",\"health\":\"" + escapeJson(snapshot.streamLabel) + "\",\"reason\":\"" + escapeJson(snapshot.errorCode) + "\"}}";
    }

    /**
     * Uses the first occurrence of the quoted name anywhere in payload and reads only unsigned
     * digits after the colon. A missing key, a minus sign, no digits or a long overflow all give
     * 0, so {"eventSeq": 42} gives 42 and {"eventSeq":-3} gives 0.
     */
    public static long readLongField(String payload, String name) {
        String key = ReceiverConstants.concatThree("\"", name, "\"");
        long value = 0;
        int nameIndex = payload.indexOf(key);
        int colon = nameIndex < 0 ? -1 : payload.indexOf(58, nameIndex + key.length());
        if (colon < 0) {
            return 0;
        }
        int cursor = colon + 1;
        while (cursor < payload.length() && Character.isWhitespace(payload.charAt(cursor))) {
            cursor++;
        }
        int digits = cursor;
        while (digits < payload.length() && Character.isDigit(payload.charAt(digits))) {
            digits++;
        }
        if (digits > cursor) {
            try {
                value = Long.parseLong(payload.substring(cursor, digits));
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }

    /**
     * Reads from the first quote after the colon up to the next unescaped quote, and a backslash
     * keeps the following character literally. A missing key or an unterminated string gives "",
     * so "type":"a\"b" gives a"b.
     */
    public static String readStringField(String payload, String name) {
        String key = ReceiverConstants.concatThree("\"", name, "\"");
        int nameIndex = payload.indexOf(key);
        int colon = nameIndex < 0 ? -1 : payload.indexOf(58, nameIndex + key.length());
        int start = colon < 0 ? -1 : payload.indexOf(34, colon + 1);
        if (start < 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        for (int cursor = start + 1; cursor < payload.length(); cursor++) {
            char character = payload.charAt(cursor);
            if (escaped) {
                result.append(character);
                escaped = false;
            } else if (character == '\\') {
                escaped = true;
            } else if (character != '\"') {
                result.append(character);
            } else {
                return result.toString();
            }
        }
        return "";
    }

    public static String escapeJson(String value) {
        String text = value != null ? value : "";
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled a second time.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
