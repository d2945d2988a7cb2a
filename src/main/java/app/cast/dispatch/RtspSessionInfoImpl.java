package app.cast.dispatch;

import android.net.Uri;

import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.UdpDataSource.UdpDataSourceException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * The UDP data channel of one RTSP track: setDataSpec binds a datagram socket on the port its
 * spec names (0 picks a free one), read receives one RTP/RTCP packet, and trySendPacket answers
 * the address the last packet came from. The diagnostics listener and backlog policy belong to
 * the media period that reads this channel.
 */
public final class RtspSessionInfoImpl implements RtspSessionInfo {
    /** Socket read timeout; a read that times out reports error 2002 (network timeout). */
    public static final int READ_TIMEOUT_MS = 8000;

    public final int trackId;
    public final long generation;
    public final RtspDiagnosticsListener diagnosticsListener;
    public final RtspBacklogRecoveryPolicy recoveryPolicy;
    public volatile DatagramSocket socket;
    public volatile SocketAddress remoteAddress;

    public RtspSessionInfoImpl(int trackId, long generation, RtspDiagnosticsListener diagnosticsListener,
            RtspBacklogRecoveryPolicy recoveryPolicy) {
        this.trackId = trackId;
        this.generation = generation;
        this.diagnosticsListener = diagnosticsListener;
        this.recoveryPolicy = recoveryPolicy;
    }

    /** Binds the channel's socket; a port that cannot be bound fails the channel at once. */
    public void setDataSpec(DataSpec spec) {
        Uri uri = spec.uri;
        int port = uri.getPort();
        if (port < 0) {
            String last = uri.getLastPathSegment();
            port = Integer.parseInt(last != null ? last : uri.toString());
        }
        try {
            DatagramSocket bound = new DatagramSocket(port);
            bound.setSoTimeout(READ_TIMEOUT_MS);
            socket = bound;
        } catch (IOException e) {
            throw new IllegalStateException("RTP port " + port + " unavailable", e);
        }
    }

    @Override
    public int read(int length, byte[] buffer) throws UdpDataSourceException {
        DatagramSocket current = socket;
        if (current == null) {
            return -1;
        }
        DatagramPacket packet = new DatagramPacket(buffer, 0, Math.min(length, buffer.length));
        try {
            current.receive(packet);
        } catch (SocketTimeoutException e) {
            throw new UdpDataSourceException(e, 2002);
        } catch (IOException e) {
            throw new UdpDataSourceException(e, 2001);
        }
        remoteAddress = packet.getSocketAddress();
        return packet.getLength();
    }

    @Override
    public boolean trySendPacket(byte[] packet) throws IOException {
        DatagramSocket current = socket;
        SocketAddress target = remoteAddress;
        if (current == null || target == null) {
            return false;
        }
        current.send(new DatagramPacket(packet, packet.length, target));
        return true;
    }

    @Override
    public RtspMediaTrack mediaTrack() {
        return null;
    }

    @Override
    public int channelNumber() {
        DatagramSocket current = socket;
        return current == null ? -1 : current.getLocalPort();
    }

    @Override
    public void close() {
        DatagramSocket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }
}
