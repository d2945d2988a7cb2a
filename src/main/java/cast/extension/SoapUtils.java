/*
 * Builds UPnP SOAP envelopes and routes SOAP actions to registered UpnpService instances.
 * invokeWithContext sets a per-thread request id and extra string for the length of one dispatch,
 * which requestIdPrefix and currentExtra expose to code running inside the handler, and then
 * restores whatever the thread held before. dispatch picks the first service, in list order, that
 * matches the service type and supports the action, and answers with fault 401 otherwise.
 */
package cast.extension;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public final class SoapUtils {

    /**
     * dispatch searches this list in insertion order, so an earlier service wins when two accept
     * the same action.
     */
    public final ArrayList<UpnpService> services = new ArrayList<>();

    public static final ThreadLocal<Long> requestIdLocal = new ThreadLocal<>();
    public static final ThreadLocal<String> extraLocal = new ThreadLocal<>();

    public static String currentExtra() {
        String extra = extraLocal.get();
        return extra == null ? "" : extra;
    }

    public static String requestIdPrefix() {
        Long requestId = requestIdLocal.get();
        long safeId = requestId == null ? -1L : requestId;
        // A missing or negative id gives "", while id 42 gives "requestId=42 " with a trailing
        // space for direct prefixing.
        return safeId >= 0L ? "requestId=" + safeId + " " : "";
    }

    public static String escapeXml(String val) {
        if (val == null) return "";
        // & is replaced first so that the entities added by the later replacements are not escaped
        // again; "a<b" becomes "a&lt;b".
        return val.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * The code and description are XML-escaped before insertion, and the fault is reported with
     * faultcode s:Client.
     */
    public static String buildFault(String code, String desc) {
        return ReceiverConstants.concatThree("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>",
                "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" +
                "<errorCode>" + escapeXml(code) + "</errorCode>" +
                "<errorDescription>" + escapeXml(desc) + "</errorDescription>" +
                "</UPnPError></detail></s:Fault>",
                "</s:Body></s:Envelope>");
    }

    public static boolean isFault(String responseXml) {
        // This is a plain substring test: any response containing "<s:Fault>" counts, and null
        // does not.
        return responseXml != null && responseXml.contains("<s:Fault>");
    }

    /**
     * bodyContent is inserted unescaped, so callers pass ready XML. For SetVolume the element is
     * <u:SetVolumeResponse>, in the namespace of the given service type.
     */
    public static String buildResponse(String actionName, String serviceType, String bodyContent) {
        return ReceiverConstants.concatThree("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>",
                ReceiverConstants.builderOfFive("<u:", actionName, "Response xmlns:u=\"", serviceType, "\">")
                        .append(bodyContent)
                        .append("</u:").append(actionName).append("Response>")
                        .toString(),
                "</s:Body></s:Envelope>");
    }

    public final String invokeWithContext(long requestId, String actionTag, String requestBody, String requestExtra) {
        // The previous values are saved so that nested calls on the same thread, or later tasks on
        // a pooled thread, get their earlier context back in the finally block.
        Long previousRequestId = requestIdLocal.get();
        String previousExtra = extraLocal.get();
        // A negative id or an empty extra clears its slot, so handlers see no id or ""
        // respectively.
        if (requestId >= 0L) {
            requestIdLocal.set(requestId);
        } else {
            requestIdLocal.remove();
        }
        if (requestExtra != null && requestExtra.length() > 0) {
            extraLocal.set(requestExtra);
        } else {
            extraLocal.remove();
        }
        try {
            return dispatch(actionTag, requestBody);
        } finally {
            if (previousRequestId == null) {
                requestIdLocal.remove();
            } else {
                requestIdLocal.set(previousRequestId);
            }
            if (previousExtra == null) {
                extraLocal.remove();
            } else {
                extraLocal.set(previousExtra);
            }
        }
    }

    /** Splits a SOAPACTION value "serviceType#action" and routes it to the matching service. */
    public final String dispatch(String actionTag, String requestBody) {
        TextPair target;
        if (actionTag == null) {
            target = new TextPair("", "");
        } else {
            // Quotes are stripped, and 35 is the character code of '#'. A value like
            // "urn:...:RenderingControl:1#GetMute" splits into type and action, while a value
            // without '#' leaves the type empty.
            String cleaned = actionTag.replace("\"", "").trim();
            int separator = cleaned.indexOf(35);
            target = separator < 0
                    ? new TextPair("", cleaned)
                    : new TextPair(cleaned.substring(0, separator), cleaned.substring(separator + 1));
        }

        Iterator<UpnpService> iterator = this.services.iterator();

        while(iterator.hasNext()) {
            UpnpService service = iterator.next();
            // An empty service type matches every service, so a bare action name goes to the first
            // service that supports it.
            if (target.first.length() == 0 || target.first.equals(service.getServiceType())) {
                if (service.supportsAction(target.second)) {
                    String action = target.second;
                    String body = requestBody == null ? "" : requestBody;
                    return service.handleAction(action, body);
                }
            }
        }
        return SoapUtils.buildFault("401", "Invalid Action");
    }


    /** A fresh random token (the token of a newly published image group). */
    public static String newToken() {
        return UUID.randomUUID().toString();
    }
}
