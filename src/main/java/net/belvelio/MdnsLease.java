/*
 * A subscriber's handle on an MdnsSession: it owns one PacketQueue and sends datagrams through the
 * session's current interface. Closing moves state from 0 through 1 to 3 when this was the
 * session's last queue, or to 2 otherwise, and any nonzero state makes send fail.
 */
package net.belvelio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import player.legacy.LegacyPlayerUtils;

public final class MdnsLease implements AutoCloseable {
  public final MdnsSession session;
  public final PacketQueue queue;
  public final byte[] sourceAddress;
  public volatile int state;
  public MdnsLease(MdnsSession owner, PacketQueue packetQueue, byte[] sourceAddress) {
    session = owner;
    queue = packetQueue;
    // Copied so later changes to the caller's array do not reach the lease.
    this.sourceAddress = sourceAddress == null ? null : sourceAddress.clone();
  }
  @Override
  public void close() {
    // Only the first caller sees state 0 and performs the close; later or concurrent calls return
    // at once.
    synchronized (this) {
      if (state != 0) {
        return;
      }
      state = 1;
    }
    queue.close();
    state = session.release(queue) ? 3 : 2;
  }
  public void send(byte[] data, byte[] destinationAddress, int destinationPort) {
    try {
      if (state != 0) {
        throw new IOException("mDNS lease closed");
      }
      MdnsSession activeSession = session;
      activeSession.checkAvailable();
      MdnsInterface currentSocket = activeSession.socket;
      if (data.length < 12
          || data.length
              > 9_000
          || destinationAddress.length != 4
          || destinationPort < 1
          || destinationPort > 65_535) {
        throw new IOException("mDNS datagram shape");
      }
      boolean allowed = false;
      // Port 5353 to the multicast group or to the interface's alternate address is accepted
      // regardless of subnet; every other destination must share the local prefix, so a unicast
      // address outside it is rejected.
      if (destinationPort
          == 5353) {
        if (Arrays.equals(destinationAddress, MdnsInterface.MDNS_GROUP_ADDRESS)
            || currentSocket.alternateAddress != null
                && Arrays.equals(destinationAddress, currentSocket.alternateAddress)) {
          allowed = true;
        }
      }
      if (!allowed
          && !LegacyPlayerUtils.sameSubnet(
              currentSocket.address.getAddress(), destinationAddress, currentSocket.prefixLength)) {
        throw new IOException("mDNS destination off link");
      }
      // Sends from the secondary socket, so datagrams leave with the interface's own address as
      // source.
      DatagramSocket currentDatagram = currentSocket.secondarySocket;
      if (currentDatagram != null) {
        currentDatagram.send(
            new DatagramPacket(
                data,
                data.length,
                InetAddress.getByAddress(destinationAddress),
                destinationPort));
      } else {
        throw new IOException("mDNS socket unavailable");
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  // Lets checked I/O failures propagate without a throws clause.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
