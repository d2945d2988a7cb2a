/*
 * Opens a per-address mDNS lease on an up, non-loopback IPv4 interface, working out the interface
 * prefix and, for prefixes up to 30, the subnet broadcast address. Under the shared registry lock
 * it reuses the session already listed for that address, or registers a new one (at most four),
 * and subscribes a packet queue. Only the opener that flips the session's started flag starts the
 * daemon reader thread; every opener then waits up to two seconds for startup. receive polls the
 * lease's queue, and handlePacket unpacks a 14-byte header and sends the payload by unicast,
 * multicast or broadcast.
 */
package com.pelvilia.receiver.airplay;

import android.content.Context;

import player.legacy.LegacyPlayerUtils;
import app.legal.ReaderTask;
import net.belvelio.DispatchTask;
import net.belvelio.MdnsInterfaceFactory;
import net.belvelio.MdnsLease;
import net.belvelio.MdnsSession;
import net.belvelio.PacketQueue;
import net.belvelio.ReceivedPacket;
import net.belvelio.ServiceEntry;
import net.belvelio.TextStyleCache;
import net.belvelio.TextStyleHolder;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public final class MdnsInterface implements AutoCloseable {
    /**
     * The IPv4 mDNS multicast group 224.0.0.251.
     */
    public static final byte[] MULTICAST_GROUP = new byte[]{(byte) 224, 0, 0, (byte) 251};

    public final MdnsLease lease;

    public MdnsInterface(Context context, byte[] address, String boundName) throws IOException {
        if (context == null || address.length != 4 || boundName == null || boundName.length() > 256) throw new IllegalArgumentException("mDNS interface configuration");
        InetAddress inetAddress = InetAddress.getByAddress(address);
        NetworkInterface nif = NetworkInterface.getByInetAddress(inetAddress);
        if (!(inetAddress instanceof Inet4Address) || nif == null || !nif.isUp() || nif.isLoopback()) throw new IOException("no active mDNS LAN interface");
        short prefix = 0;
        // The prefix comes from the interface address equal to the given one; if none matches it
        // stays 0 and is rejected below.
        for (InterfaceAddress interfaceAddress : nif.getInterfaceAddresses())
            if (interfaceAddress.getAddress().equals(inetAddress)) prefix = interfaceAddress.getNetworkPrefixLength();
        if (prefix < 1 || prefix > 32) throw new IOException("mDNS interface prefix unavailable");
        // Prefixes 31 and 32 get no broadcast address, so network stays null.
        byte[] network = address.length == 4 && prefix >= 1 && prefix <= 30 ? new byte[4] : null;
        if (network != null) {
            int broadcast = LegacyPlayerUtils.readBigEndianInt(address) | ~(-1 << 32 - prefix);
            network[0] = (byte) (broadcast >>> 24);
            network[1] = (byte) (broadcast >>> 16);
            network[2] = (byte) (broadcast >>> 8);
            network[3] = (byte) broadcast;
        }
        // A session can only be shared by openers with the same scope, such as wlan0:3/24, and the
        // same bound name.
        String interfaceScope = nif.getName() + ":" + nif.getIndex() + "/" + prefix;
        TextStyleCache registry = TextStyleHolder.textStyles;
        String source = inetAddress.getHostAddress();
        MdnsInterfaceFactory factory = new MdnsInterfaceFactory(context, (Inet4Address) inetAddress, nif, prefix, network);
        MdnsSession session;
        PacketQueue queue;
        // Lookup, registration and subscription happen under one lock so two openers of one
        // address cannot register two sessions.
        synchronized (registry) {
            ServiceEntry service = (ServiceEntry) registry.styles.get(source);
            if (service != null) {
                // A listed session with another scope or name, or one stopping or unavailable, is
                // refused rather than shared.
                if (!service.name.equals(interfaceScope) || !service.type.equals(boundName) || service.session.stopping || service.session.unavailable) throw new IOException("mDNS old interface retiring");
                session = service.session;
            } else {
                // At most four addresses can hold sessions at once.
                if (registry.styles.size() >= 4) throw new IOException("mDNS interface capacity");
                // The box lets the DispatchTask refer to the session built right after it.
                MdnsSession[] box = new MdnsSession[1];
                session = new MdnsSession(factory, new DispatchTask(0, registry, source, box));
                box[0] = session;
                registry.styles.put(source, new ServiceEntry(interfaceScope, boundName, session));
            }
            queue = session.subscribe();
        }
        MdnsLease createdLease = new MdnsLease(session, queue, network);
        // compareAndSet lets only the first opener start the reader; later openers skip straight
        // to waiting.
        if (session.closedFlag.compareAndSet(false, true)) try {
            Thread reader = new Thread(new ReaderTask(5, session), "mDNS-interface-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (RuntimeException | Error exception) {
            // When the thread cannot start, the session is marked failed and the latch released so
            // waiters see the error instead of timing out.
            session.error = new IOException("mDNS reader start failed", exception);
            session.stopping = true;
            session.startedLatch.countDown();
            session.unavailable = true;
            session.executor.run();
        }
        try {
            // After startup, checkAvailable is called again before the lease is kept.
            if (!session.startedLatch.await(2000, java.util.concurrent.TimeUnit.MILLISECONDS)) throw new IOException("mDNS interface opening timed out");
            session.checkAvailable();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before turning the interrupt into an IOException.
            Thread.currentThread().interrupt();
            IOException failure = new IOException("mDNS open interrupted", exception);
            // The new lease is closed before any failure propagates, so a failed open keeps no
            // lease.
            createdLease.close();
            throw failure;
        } catch (IOException failure) {
            createdLease.close();
            throw failure;
        }
        // Assigned only after startup succeeded.
        lease = createdLease;
    }

    public boolean isClosed() {
        // State 2 counts as closed, and state 3 only when the session is also unavailable.
        return lease.state == 2 || lease.state == 3 && lease.session.unavailable;
    }

    public TxtRecord receive(int timeoutMilliseconds) throws IOException {
        if (lease.state != 0) throw new IOException("mDNS lease closed");
        lease.session.checkAvailable();
        ReceivedPacket item;
        try {
            // The wait is clamped to 1..1000 ms: 0 becomes 1, 5000 becomes 1000.
            int timeout = Math.max(1, Math.min(1000, timeoutMilliseconds));
            item = (ReceivedPacket) lease.queue.queue.poll(timeout, TimeUnit.MILLISECONDS);
            // The lease or session may change during the wait, so both are checked again.
            if (lease.state != 0) throw new IOException("mDNS lease closed");
            lease.session.checkAvailable();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("mDNS receive interrupted", exception);
        }
        // Returns null when nothing arrived in time.
        return item == null ? null : new TxtRecord(item.data, item.data.length, item.address, item.port);
    }

    /**
     * Request layout: byte 2 is the opcode, bytes 8-9 a big-endian port, bytes 10-13 an IPv4
     * destination, and bytes 14 up to packetLength the payload.
     */
    public void handlePacket(ByteBuffer request, int packetLength) {
        try {
            int opcode = request.get(2) & 255;
            // Opcode 0 or a request with no payload bytes sends nothing.
            if (opcode == 0 || packetLength <= 14) return;
            byte[] payload = new byte[packetLength - 14];
            ((Buffer) request).position(14);
            request.get(payload);
            boolean sent = false;
            Exception failure = null;
            // Opcode 3 sends only to the given address, and its send failure propagates directly.
            if (opcode == 3) {
                byte[] destination = new byte[4];
                for (int index = 0; index < destination.length; index++) destination[index] = request.get(10 + index);
                // Port bytes 0x14 0xE9 give 5353.
                lease.send(payload, destination, (request.get(8) & 255) << 8 | request.get(9) & 255);
                return;
            }
            try {
                // Other non-zero opcodes go to the multicast group on port 5353.
                lease.send(payload, MULTICAST_GROUP, 5353);
                sent = true;
            } catch (Exception exception) {
                failure = exception;
            }
            byte[] broadcast = lease.sourceAddress;
            byte[] answers = broadcast == null ? null : broadcast.clone();
            // Opcode 2 also goes to the subnet broadcast address when one was computed.
            if (opcode == 2 && answers != null) try {
                lease.send(payload, answers, 5353);
                sent = true;
            } catch (Exception exception) {
                failure = exception;
            }
            // Fails only if no send succeeded; a failure next to a successful send is dropped.
            if (!sent && failure != null) throw failure;
        } catch (Throwable thrown) {
            // Passes checked send failures through unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void close() {
        lease.close();
    }

    // Rethrows checked send failures without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable leaves as it is; the return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
