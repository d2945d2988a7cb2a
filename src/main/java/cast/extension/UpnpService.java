/*
 * Contract through which SoapUtils.dispatch finds and invokes a service.
 */
package cast.extension;

public interface UpnpService {
    String getServiceType();
    boolean supportsAction(String actionName);
    String handleAction(String actionName, String requestXml);
}
