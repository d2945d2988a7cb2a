/*
 * Holds a device id and a USN suffix for building uuid-prefixed identifiers; fromName uses one
 * name for both, so fromName("tv").toUsn("abc") gives "uuid:abc::tv".
 */
package cast.extension;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

public final class DeviceIdentity {

    public final String deviceId;

    public final String suffix;


    public DeviceIdentity(String deviceId, String suffix) {

        this.deviceId = deviceId;

        this.suffix = suffix;
    }


    public static DeviceIdentity fromName(String friendlyName) {

        return new DeviceIdentity(friendlyName, "::".concat(friendlyName));
    }


    public final String uuidOrDefault(String value) {

        String id = deviceId;

        // An empty deviceId falls back to ReceiverConstants.concatTwo applied to "uuid:" and
        // value.
        return id.length() == 0 ? ReceiverConstants.concatTwo("uuid:", value) : id;
    }


    public final String toUsn(String nt) {

        return "uuid:" + nt + suffix;
    }
}
