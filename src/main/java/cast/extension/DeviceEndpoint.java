/*
 * Describes one local network endpoint where the device is served: it normalizes the given
 * identifier and port, reads the interface name, and builds the device description URL from the
 * host address and port.
 */
package cast.extension;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

public final class DeviceEndpoint {
    public final LocalInterface endpoint;
    public final String usn;
    public final int port;
    public final String hostAddress;
    public final String deviceName;
    public final String descriptionUrl;
    /**
     * A null usn becomes empty and a negative port becomes 0; any exception while reading the
     * interface name leaves deviceName empty.
     */
    public DeviceEndpoint(LocalInterface endpoint, String usn, int port) { this.endpoint = endpoint; this.usn = usn == null ? "" : usn; this.port = Math.max(0, port); String safeName = ""; try { safeName = endpoint.networkInterface.getName(); } catch (Exception ex) {} this.deviceName = safeName; hostAddress = endpoint.address.getHostAddress(); descriptionUrl = ReceiverConstants.appendIntAndGet(AirPlayStatusCodes.concatParts("http://", hostAddress, ":"), this.port, "/device.xml"); }
    public String label() { return deviceName + "@" + hostAddress + ":" + port; }
}
