/*
 * Keeps the settings for one network interface and builds a new, unopened MdnsInterface from them
 * on each createInterface call, passing the application context rather than the context it was
 * given.
 */
package net.belvelio;

import android.content.Context;

import java.net.Inet4Address;
import java.net.NetworkInterface;

public final class MdnsInterfaceFactory {
  public final Context context;
  public final Inet4Address address;
  public final NetworkInterface networkInterface;
  public final int prefixLength;
  public final byte[] alternateAddress;
  public MdnsInterfaceFactory(
      Context factoryContext,
      Inet4Address localAddress,
      NetworkInterface interfaceHandle,
      int networkPrefixLength,
      byte[] resolverAddress) {
    context = factoryContext;
    address = localAddress;
    networkInterface = interfaceHandle;
    prefixLength = networkPrefixLength;
    alternateAddress = resolverAddress;
  }
  /**
   * Each call returns a separate instance, which the caller must open before use.
   */
  public MdnsInterface createInterface() {
    return new MdnsInterface(
        context.getApplicationContext(),
        address,
        networkInterface,
        prefixLength,
        alternateAddress);
  }
}
