/*
 * Collects per-device request counters and the last SOAP action and error, and renders them as a
 * JSON object. The SCPD and SOAP updates and the JSON rendering hold the object's lock; the other
 * counters are public fields that callers write directly.
 */
package cast.extension;

public final class DeviceRequestStats {
    public final String udn;
    public int deviceDescriptionRequests;
    public int scpdRequests;
    public int soapRequests;
    public int soapErrors;
    public int genaSubscriptions;
    public int genaNotifySuccess;
    public int genaNotifyFailure;
    public int genaSubscriptionCapacity;
    public int genaSubscriptionRejected;
    public int genaNotifyQueued;
    public int genaNotifyQueueCapacity;
    public int genaNotifyActiveSubscriptions;
    public int genaNotifyPendingReplacements;
    public long genaNotifyDropped;
    public long genaNotifyRejected;
    public String lastSoapAction = "";
    public String lastSoapError = "";

    /**
     * A null udn is stored as an empty string, so toJson never has to escape null.
     */
    public DeviceRequestStats(String udn) { this.udn = udn == null ? "" : udn; }

    public synchronized void countScpdRequest() { scpdRequests++; }
    /**
     * Every call counts a SOAP request and records its action. Only calls flagged httpError
     * increase soapErrors and replace lastSoapError, so lastSoapError keeps the most recent
     * failure through later successes.
     */
    public synchronized void recordSoapRequest(String action, String error, boolean httpError) {
        soapRequests++;
        lastSoapAction = action == null ? "" : action;
        if (httpError) {
            soapErrors++;
            lastSoapError = error == null ? "" : error;
        }
    }

    public synchronized String toJson() {
        return "{\"udn\":\"" + escapeJson(udn) + "\""
                + ",\"deviceDescriptionRequests\":" + deviceDescriptionRequests
                + ",\"scpdRequests\":" + scpdRequests
                + ",\"soapRequests\":" + soapRequests
                + ",\"soapErrors\":" + soapErrors
                + ",\"lastSoapAction\":\"" + escapeJson(lastSoapAction) + "\""
                + ",\"lastSoapError\":\"" + escapeJson(lastSoapError) + "\""
                + ",\"genaSubscriptions\":" + genaSubscriptions
                + ",\"genaSubscriptionCapacity\":" + genaSubscriptionCapacity
                + ",\"genaSubscriptionRejected\":" + genaSubscriptionRejected
                + ",\"genaNotifySuccess\":" + genaNotifySuccess
                + ",\"genaNotifyFailure\":" + genaNotifyFailure
                + ",\"genaNotifyQueued\":" + genaNotifyQueued
                + ",\"genaNotifyQueueCapacity\":" + genaNotifyQueueCapacity
                + ",\"genaNotifyActiveSubscriptions\":" + genaNotifyActiveSubscriptions
                + ",\"genaNotifyPendingReplacements\":" + genaNotifyPendingReplacements
                + ",\"genaNotifyDropped\":" + genaNotifyDropped
                + ",\"genaNotifyRejected\":" + genaNotifyRejected + "}";
    }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and line breaks are
     * not doubled again; for example the text a"b becomes a\"b. Only backslash, quote, CR and LF
     * are escaped.
     */
    public static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }
}
