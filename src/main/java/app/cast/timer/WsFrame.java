package app.cast.timer;

/** One WebSocket frame read by WebSocketCodec: opcode 1 text, 8 close, 9 ping, 10 pong. */
public final class WsFrame {
    public final int opcode;
    public final byte[] payload;

    public WsFrame(int opcode, byte[] payload) {
        this.opcode = opcode;
        this.payload = payload;
    }
}
