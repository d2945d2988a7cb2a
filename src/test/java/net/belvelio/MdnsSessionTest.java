package net.belvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.legal.ReaderTask;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdnsSessionTest {

    @Test
    public void sendsStayOnLinkAndTheLastLeaseStopsTheReader() throws Exception {
        Inet4Address local = (Inet4Address) InetAddress.getByName("127.0.0.1");
        TextStyleCache registry = new TextStyleCache(0);
        MdnsSession[] box = new MdnsSession[1];
        MdnsSession session = new MdnsSession(new MdnsInterfaceFactory(RuntimeEnvironment.getApplication(), local,
                NetworkInterface.getByInetAddress(local), 8, null), new DispatchTask(0, registry, "127.0.0.1", box));
        box[0] = session;
        registry.styles.put("127.0.0.1", new ServiceEntry("lo", "test", session));
        PacketQueue queue = session.subscribe();
        MdnsLease lease = new MdnsLease(session, queue, null);
        Thread reader = new Thread(new ReaderTask(5, session), "mDNS-interface-reader");
        reader.setDaemon(true);
        reader.start();
        assertTrue(session.startedLatch.await(2, TimeUnit.SECONDS));
        session.checkAvailable();

        // A plain query for the root name, type A. Every destination but the mDNS group (or the
        // subnet's broadcast address) must be on this link: loopback and other nets are refused,
        // and so is a datagram shorter than a DNS header.
        byte[] query = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
        assertSendRefused(lease, query, local.getAddress(), 5353, "mDNS destination off link");
        assertSendRefused(lease, query, new byte[] {10, 1, 2, 3}, 5000, "mDNS destination off link");
        assertSendRefused(lease, new byte[11], MdnsInterface.MDNS_GROUP_ADDRESS, 5353, "mDNS datagram shape");

        // The last subscriber leaving stops the reader, which drops the registry entry.
        lease.close();
        reader.join(2000);
        assertFalse(reader.isAlive());
        assertEquals(3, lease.state);
        assertTrue(registry.styles.isEmpty());
        assertSendRefused(lease, query, MdnsInterface.MDNS_GROUP_ADDRESS, 5353, "mDNS lease closed");
    }

    private static void assertSendRefused(MdnsLease lease, byte[] data, byte[] address, int port, String reason) {
        try {
            lease.send(data, address, port);
            fail("sent to " + port);
        } catch (Exception expected) {
            assertEquals(reason, expected.getMessage());
        }
    }
}
