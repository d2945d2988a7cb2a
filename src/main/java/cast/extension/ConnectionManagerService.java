/*
 * Answers SOAP actions for the UPnP ConnectionManager service with one fixed connection.
 * GetProtocolInfo returns an empty source list and a sink list built from a detected protocol info
 * source. GetCurrentConnectionIDs always reports connection 0, and GetCurrentConnectionInfo
 * describes that connection as an input accepting any protocol. Any other action gets the
 * invalid-action error.
 */
package cast.extension;

import app.update.BitMatrix;

public final class ConnectionManagerService implements UpnpService {
    /**
     * Detected once when the service is created and reused for every GetProtocolInfo reply.
     */
    public final BitMatrix protocolInfoSource = BitMatrix.detect();

    @Override
    public String getServiceType() {
        return "urn:schemas-upnp-org:service:ConnectionManager:1";
    }

    @Override
    public boolean supportsAction(String action) {
        return "GetProtocolInfo".equals(action)
                || "GetCurrentConnectionIDs".equals(action)
                || "GetCurrentConnectionInfo".equals(action);
    }

    @Override
    public String handleAction(String action, String body) {
        String service = getServiceType();
        if ("GetProtocolInfo".equals(action)) {
            return SoapUtils.buildResponse(action, service, "<Source></Source><Sink>"
                    + DlnaUtils.buildProtocolInfo(protocolInfoSource) + "</Sink>");
        }
        if ("GetCurrentConnectionIDs".equals(action)) {
            return SoapUtils.buildResponse(action, service, "<ConnectionIDs>0</ConnectionIDs>");
        }
        if ("GetCurrentConnectionInfo".equals(action)) {
            String id = DlnaUtils.extractXmlElement(body, "ConnectionID");
            // An empty ConnectionID is treated as connection 0, and so is the value 0; any other
            // value gets SOAP fault 706.
            if (id.length() > 0 && !"0".equals(id)) {
                return SoapUtils.buildFault("706", "Invalid ConnectionID");
            }
            return SoapUtils.buildResponse(action, service,
                    "<RcsID>0</RcsID>"
                    + "<AVTransportID>0</AVTransportID>"
                    + "<ProtocolInfo>http-get:*:*:*</ProtocolInfo>"
                    + "<PeerConnectionManager></PeerConnectionManager>"
                    + "<PeerConnectionID>-1</PeerConnectionID>"
                    + "<Direction>Input</Direction>"
                    + "<Status>OK</Status>");
        }
        return DlnaUtils.invalidActionError();
    }
}
