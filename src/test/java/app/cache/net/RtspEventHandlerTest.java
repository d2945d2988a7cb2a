package app.cache.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cast.dispatch.RtspSessionInfo;

import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** RTP over UDP: the RTSP client's data channel factory opens a channel that receives RTP and answers RTCP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtspEventHandlerTest {

    @Test
    public void aTrackChannelReceivesPacketsAndAnswersTheSender() throws Exception {
        RtspEventHandler factory = new RtspEventHandler(1L, new RtspDiagnosticsListener() { }, RtspBacklogRecoveryPolicy.DISABLED);
        RtspSessionInfo channel = factory.create(0);
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int port = channel.channelNumber();
            assertTrue(port > 0);
            assertEquals(null, channel.mediaTrack());
            assertFalse(channel.trySendPacket(new byte[] {1}));

            byte[] rtp = {(byte) 0x80, 96, 0, 1};
            sender.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), port));
            byte[] buffer = new byte[2000];
            int length = channel.read(buffer.length, buffer);
            assertEquals(rtp.length, length);
            assertEquals(96, buffer[1]);

            byte[] rtcp = {(byte) 0x81, (byte) 206, 0, 2};
            assertTrue(channel.trySendPacket(rtcp));
            DatagramPacket answer = new DatagramPacket(new byte[16], 16);
            sender.setSoTimeout(2000);
            sender.receive(answer);
            byte[] received = new byte[answer.getLength()];
            System.arraycopy(answer.getData(), 0, received, 0, received.length);
            assertArrayEquals(rtcp, received);
        } finally {
            channel.close();
        }
        assertEquals(-1, channel.channelNumber());
    }
}
