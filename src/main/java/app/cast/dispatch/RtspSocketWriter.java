package app.cast.dispatch;

import java.io.OutputStream;

/**
 * The sending side of an RTSP control connection: messages and interleaved RTCP packets are
 * written to its output stream on the writer's thread (DispatchRunnable kind 7, PlayerTaskRunnable
 * kind 5). A write that fails after the connection was closed is not reported.
 */
public final class RtspSocketWriter {

    /** The connection's state that the writer checks after a failed write. */
    public static final class Connection {
        public volatile boolean closed;
        public com.google.android.exoplayer2.source.rtsp.a_2 messageListener;

        public Connection(com.google.android.exoplayer2.source.rtsp.a_2 messageListener) {
            this.messageListener = messageListener;
        }
    }

    public final OutputStream output;
    public final Connection connection;

    public RtspSocketWriter(OutputStream output, Connection connection) {
        this.output = output;
        this.connection = connection;
    }
}
