package app.cast.dispatch;

import com.google.android.exoplayer2.upstream.UdpDataSource.UdpDataSourceException;

import java.io.Closeable;
import java.io.IOException;

/**
 * One open data channel of an RTSP track. Over UDP the packets are read from it and RTCP is sent
 * back through it; over the RTSP connection (interleaved) mediaTrack() takes the packets instead.
 */
public interface RtspSessionInfo extends Closeable {
    /** Blocks for the next packet; its length, or -1 when none is available. */
    int read(int length, byte[] buffer) throws UdpDataSourceException;

    /** Sends one packet (RTCP) to the sender; false when the channel cannot send yet. */
    boolean trySendPacket(byte[] packet) throws IOException;

    /** The listener of interleaved packets, or null for a UDP channel. */
    RtspMediaTrack mediaTrack();

    /** The local port (UDP) or interleaved channel number of the channel; -1 when not open. */
    int channelNumber();
}
