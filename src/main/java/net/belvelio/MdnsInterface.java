/*
 * Owns the mDNS sockets for one IPv4 interface: open takes a Wi-Fi multicast lock and binds two
 * UDP sockets on port 5353, receive polls both and filters what arrives, and close releases the
 * sockets and the lock. The primary socket binds the wildcard address and joins the multicast
 * group, while the secondary binds the interface's own address and is the socket MdnsLease sends
 * from. Receive reuses one buffer and one packet, so calls must not overlap, but each returned
 * ReceivedPacket holds its own copy of the bytes.
 */
package net.belvelio;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import player.legacy.LegacyPlayerUtils;

public final class MdnsInterface {
  public static final byte[] MDNS_GROUP_ADDRESS = {(byte) 224, 0, 0, (byte) 251};
  public final Context context;
  public final Inet4Address address;
  public final byte[] alternateAddress;
  public final NetworkInterface networkInterface;
  public final int prefixLength;
  /**
   * One byte larger than the 9000-byte limit, so a datagram that is too big fills the buffer and
   * fails the length check in receive instead of passing through truncated.
   */
  public final byte[] receiveBuffer = new byte[9_001];
  public final DatagramPacket receivePacket =
      new DatagramPacket(receiveBuffer, receiveBuffer.length);
  public volatile MulticastSocket primarySocket;
  public volatile MulticastSocket secondarySocket;
  public WifiManager.MulticastLock multicastLock;
  public MdnsInterface(
      Context mdnsContext,
      Inet4Address localAddress,
      NetworkInterface interfaceHandle,
      int networkPrefixLength,
      byte[] resolverAddress) {
    context = mdnsContext;
    address = localAddress;
    networkInterface = interfaceHandle;
    prefixLength = networkPrefixLength;
    alternateAddress = resolverAddress;
  }
  public void open() throws IOException {
    Object service = context.getSystemService(Context.WIFI_SERVICE);
    if (service instanceof WifiManager) {
      multicastLock = ((WifiManager) service).createMulticastLock("cast-mdns-interface");
      // Not reference counted, so the single release in close drops the lock however many times it
      // was acquired.
      multicastLock.setReferenceCounted(false);
      multicastLock.acquire();
      if (!multicastLock.isHeld()) {
        throw new IOException("mDNS multicast lock unavailable");
      }
    }
    // Created unbound so reuse-address can be set before bind, which lets both sockets, and other
    // sockets on the host, share port 5353.
    primarySocket = new MulticastSocket((SocketAddress) null);
    primarySocket.setReuseAddress(true);
    primarySocket.setBroadcast(true);
    primarySocket.bind(new InetSocketAddress(5353));
    primarySocket.setNetworkInterface(networkInterface);
    primarySocket.setTimeToLive(255);
    primarySocket.setReceiveBufferSize(32_768);
    primarySocket.joinGroup(
        new InetSocketAddress(
            InetAddress.getByAddress(MDNS_GROUP_ADDRESS), 5353),
        networkInterface);
    secondarySocket = new MulticastSocket((SocketAddress) null);
    secondarySocket.setReuseAddress(true);
    secondarySocket.setBroadcast(true);
    // Bound to the local address rather than the wildcard, and not joined to the group.
    secondarySocket.bind(new InetSocketAddress(address, 5353));
    secondarySocket.setNetworkInterface(networkInterface);
    secondarySocket.setTimeToLive(255);
    secondarySocket.setReceiveBufferSize(32_768);
  }
  public ReceivedPacket receive() throws IOException {
    receivePacket.setLength(receiveBuffer.length);
    // Polls the secondary socket first with a 1 ms timeout, then waits up to 25 ms on the primary;
    // returns null when both time out.
    secondarySocket.setSoTimeout(1);
    try {
      secondarySocket.receive(receivePacket);
    } catch (SocketTimeoutException ignored) {
      receivePacket.setLength(receiveBuffer.length);
      primarySocket.setSoTimeout(25);
      try {
        primarySocket.receive(receivePacket);
      } catch (SocketTimeoutException ignoredToo) {
        return null;
      }
    }
    byte[] source = receivePacket.getAddress().getAddress();
    int length = receivePacket.getLength();
    if (!(receivePacket.getAddress() instanceof Inet4Address)
        || length > 9_000
        || !LegacyPlayerUtils.sameSubnet(address.getAddress(), source, prefixLength)) {
      return null;
    }
    // Datagrams from this host's own addresses count only as plain queries:
    // no flags, opcode or rcode, 1 to 16 questions and no records.
    if (NetworkInterface.getByInetAddress(receivePacket.getAddress()) != null) {
      byte[] buffer = receiveBuffer;
      if (length < 12 || (buffer[2] & 0xf8) != 0 || (buffer[3] & 0xf) != 0) {
        return null;
      }
      // The question count is big-endian in header bytes 4 and 5, so bytes 0x00 0x03 give 3, which
      // passes.
      int questionCount = (buffer[4] & 0xff) << 8 | buffer[5] & 0xff;
      if (questionCount < 1 || questionCount > 16) {
        return null;
      }
      for (int index = 6; index < 12; index++) {
        if (buffer[index] != 0) {
          return null;
        }
      }
    }
    return new ReceivedPacket(receiveBuffer, length, source, receivePacket.getPort());
  }
  public void close() {
    MulticastSocket primary = primarySocket;
    MulticastSocket secondary = secondarySocket;
    if (primary != null) {
      primary.close();
    }
    if (secondary != null) {
      secondary.close();
    }
    primarySocket = null;
    secondarySocket = null;
    WifiManager.MulticastLock lock = multicastLock;
    if (lock != null) {
      try {
        // The field is cleared only once the lock reports not held, so a failed release leaves it
        // in place for a later close.
        if (lock.isHeld()) {
          lock.release();
        }
        if (!lock.isHeld()) {
          multicastLock = null;
        }
      } catch (RuntimeException ignored) {
        // Cleanup never turns into a failure.
      }
    }
  }
}
