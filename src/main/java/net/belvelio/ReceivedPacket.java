/*
 * Validated copy of one datagram: the length must be 0 to 9000 and fit the array, the address must
 * be four bytes, and only the first length bytes are kept.
 */
package net.belvelio;

import java.util.Arrays;

public final class ReceivedPacket {
  public final byte[] data;
  public final byte[] address;
  public final int port;
  public ReceivedPacket(byte[] data, int length, byte[] address, int port) {
    if (length < 0 || length > 9_000 || length > data.length || address.length != 4) {
      throw new IllegalArgumentException("mDNS packet");
    }
    this.data = Arrays.copyOf(data, length);
    this.address = address.clone();
    this.port = port;
  }
}
