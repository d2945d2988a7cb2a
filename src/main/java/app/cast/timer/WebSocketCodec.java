package app.cast.timer;

import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Client side of one cast-pointer.v1 WebSocket channel: the state shared between the channel
 * thread (DispatchTask opcode 0) and PointerOverlayView, and the RFC 6455 framing it speaks.
 */
public final class WebSocketCodec {
    public static final Charset CHARSET = Charset.forName("UTF-8");
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Larger frames are refused; pointer messages are small. */
    private static final int MAX_FRAME = 1 << 20;

    public final SessionConfig config;
    public final EncryptedPayload listener;
    public final String id;
    public final long createdMs;
    public final AtomicBoolean closed = new AtomicBoolean();
    /** Text messages waiting for the channel thread; it sends one per loop pass. */
    public final ConcurrentLinkedQueue<String> outbox = new ConcurrentLinkedQueue<>();
    public volatile Socket socket;

    public WebSocketCodec(SessionConfig config, EncryptedPayload listener) {
        this.config = config;
        this.listener = listener;
        this.id = "pointer-channel-" + NEXT_ID.incrementAndGet();
        this.createdMs = System.currentTimeMillis();
    }

    /** Reads the HTTP response head up to the blank line (CRLF CRLF), without the blank line. */
    public static String readHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("handshakeEof");
            }
            head.write(b);
            if (head.size() > 16384) {
                throw new IOException("handshakeTooLarge");
            }
            matched = (b == '\r' && (matched == 0 || matched == 2)) || (b == '\n' && (matched == 1 || matched == 3))
                    ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String text = new String(head.toByteArray(), CHARSET);
        return text.substring(0, text.length() - 4);
    }

    /** The trimmed value of the named header (case-insensitive), or "" when it is absent. */
    public static String headerValue(String head, String name) {
        String wanted = name.toLowerCase(Locale.ROOT) + ":";
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith(wanted)) {
                return line.substring(wanted.length()).trim();
            }
        }
        return "";
    }

    /** Writes one final, masked client frame. */
    public static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        byte[] data = payload == null ? new byte[0] : payload;
        ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 14);
        frame.write(0x80 | (opcode & 0x0F));
        if (data.length < 126) {
            frame.write(0x80 | data.length);
        } else if (data.length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(data.length >>> 8);
            frame.write(data.length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) data.length >>> shift));
            }
        }
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < data.length; i++) {
            frame.write(data[i] ^ mask[i & 3]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /**
     * Reads one frame, joining continuation frames into the first one's opcode. A read timeout
     * before the first byte comes through as SocketTimeoutException.
     */
    public static WsFrame readFrame(InputStream in) throws IOException {
        int opcode = -1;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        while (true) {
            int b0 = readByte(in);
            int b1 = readByte(in);
            int frameOpcode = b0 & 0x0F;
            long length = b1 & 0x7F;
            if (length == 126) {
                length = (readByte(in) << 8) | readByte(in);
            } else if (length == 127) {
                length = 0L;
                for (int i = 0; i < 8; i++) {
                    length = (length << 8) | readByte(in);
                }
            }
            if (length < 0 || length > MAX_FRAME) {
                throw new IOException("frameTooLarge");
            }
            byte[] mask = null;
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                for (int i = 0; i < 4; i++) {
                    mask[i] = (byte) readByte(in);
                }
            }
            ByteArrayOutputStream body = frameOpcode >= 8 ? new ByteArrayOutputStream() : payload;
            for (int i = 0; i < length; i++) {
                int b = readByte(in);
                body.write(mask == null ? b : b ^ mask[i & 3]);
            }
            // Control frames are never fragmented and may come between fragments of a message;
            // they are returned at once, and the partial message is dropped.
            if (frameOpcode >= 8) {
                return new WsFrame(frameOpcode, body.toByteArray());
            }
            if (opcode < 0) {
                opcode = frameOpcode;
            }
            if ((b0 & 0x80) != 0) {
                return new WsFrame(opcode, payload.toByteArray());
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("socketEof");
        }
        return b;
    }
}
