/*
 * Pairs a network interface with one IPv4 address; getInterfaceName returns "" when no interface
 * is set.
 */
package cast.extension;

import java.net.Inet4Address;
import java.net.NetworkInterface;

public final class LocalInterface {

	public final NetworkInterface networkInterface;

	public final Inet4Address address;

	public LocalInterface(NetworkInterface networkInterface, Inet4Address address) {
		this.networkInterface = networkInterface;
		this.address = address;
	}

	public final String getInterfaceName() {
		if (networkInterface == null) {
			return "";
		}
		return networkInterface.getName();
	}

}
