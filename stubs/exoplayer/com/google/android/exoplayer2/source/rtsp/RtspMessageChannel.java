// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.RtspMessageChannel (ExoPlayer is not served by any
// registry here): the RTSP control connection's sending side, and the receivers of its interleaved channels.
package com.google.android.exoplayer2.source.rtsp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RtspMessageChannel {
    /** Receivers of the interleaved channels, by channel number. */
    public final Map<Integer, Object> tracks = new HashMap<>();
    public final OutputStream output;
    /** The last send error, if any. */
    public IOException error;

    public RtspMessageChannel(OutputStream output) {
        this.output = output;
    }

    /** Sends an RTSP message given as its lines (request or status line, headers, blank line, body). */
    public synchronized void b(List<String> lines) {
        write(String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends data on an interleaved channel ('$', channel, 16-bit length, data); false if it failed. */
    public synchronized boolean a(int channel, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = '$';
        frame[1] = (byte) channel;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        return write(frame);
    }

    private boolean write(byte[] bytes) {
        try {
            output.write(bytes);
            output.flush();
            return true;
        } catch (IOException e) {
            error = e;
            return false;
        }
    }
}
