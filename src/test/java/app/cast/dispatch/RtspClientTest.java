package app.cast.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import playback.events.FormatBuilder;

/**
 * A track's loader: RTP packets are read from its data channel and leave in sequence order; RTCP
 * key-frame requests name the sender's SSRC and go back through that channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtspClientTest {

    /** A UDP data channel that hands out queued packets, keeps what is sent, and ends the load once drained. */
    static final class QueuedChannel implements RtspSessionInfo, RtspSessionFactory {
        final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
        final List<byte[]> sent = new ArrayList<>();
        RtspClient client;

        @Override public RtspSessionInfo create(int index) { return this; }
        @Override public RtspSessionFactory next() { return null; }
        @Override public int read(int length, byte[] buffer) {
            byte[] packet = incoming.poll();
            if (packet == null) {
                client.cancelLoad();
                return -1;
            }
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            return packet.length;
        }
        @Override public boolean trySendPacket(byte[] packet) { sent.add(packet); return true; }
        @Override public RtspMediaTrack mediaTrack() { return null; }
        @Override public int channelNumber() { return 5004; }
        @Override public void close() { }
    }

    private static byte[] rtp(int sequence, byte payload) {
        return ByteBuffer.allocate(13).put((byte) 0x80).put((byte) 96).putShort((short) sequence)
                .putInt(9000).putInt(0x1234).put(payload).array();
    }

    private final QueuedChannel channel = new QueuedChannel();
    private final List<RtpPacketHeader> delivered = new ArrayList<>();

    private RtcpFeedbackController loadTrack(byte[]... packets) throws Exception {
        RtcpFeedbackPolicy policy = new RtcpFeedbackPolicy(true, true, false, 0, 0, 0L);
        RtspMediaPeriod period = new RtspMediaPeriod(null, new Handler(Looper.getMainLooper()), new RtspMediaPeriod.InternalListener(), null, null, channel, null,
                policy, RtspBacklogRecoveryPolicy.DISABLED, false);
        FormatBuilder format = new FormatBuilder();
        format.sampleMimeType = "video/avc";
        TrackState track = new TrackState(new RtspStreamKey(new com.google.android.exoplayer2.Format(format), 96, 90000,
                collect.LogHolder.copyOf(new HashMap<String, String>()), "H264"), Uri.parse("rtsp://127.0.0.1/track1"));
        RtcpFeedbackController controller = new RtcpFeedbackController(period, track, 0,
                (trackId, packet) -> delivered.add(packet));
        channel.client = controller.feedbackSender;
        for (byte[] packet : packets) {
            channel.incoming.add(packet);
        }
        controller.feedbackSender.load();
        return controller;
    }

    @Test
    public void packetsLeaveInSequenceOrderAndLateCopiesAreDropped() throws Exception {
        loadTrack(rtp(65535, (byte) 1), rtp(1, (byte) 3), rtp(0, (byte) 2), rtp(65535, (byte) 9));

        assertEquals(3, delivered.size());
        assertEquals(65535, delivered.get(0).sequenceNumber);
        assertEquals(0, delivered.get(1).sequenceNumber);
        assertEquals(1, delivered.get(2).sequenceNumber);
        assertArrayEquals(new byte[] {2}, delivered.get(1).payload);
        assertEquals(0x1234, delivered.get(2).baseSequence);
    }

    @Test
    public void keyFrameRequestGoesOutAsPliOnTheTrackChannelAndRepeatsAreThrottled() throws Exception {
        RtcpFeedbackController controller = loadTrack(rtp(7, (byte) 1));
        int senderSsrc = controller.owner.M.senderSsrc;

        assertEquals(1, controller.sendFeedback(1, 0).a);
        assertEquals(2, controller.sendFeedback(1, 0).a);

        assertEquals(1, channel.sent.size());
        byte[] expected = ByteBuffer.allocate(12).put((byte) 0x81).put((byte) 206).putShort((short) 2)
                .putInt(senderSsrc).putInt(0x1234).array();
        assertArrayEquals(expected, channel.sent.get(0));
    }
}
