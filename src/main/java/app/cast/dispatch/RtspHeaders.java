package app.cast.dispatch;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.task.RuntimeStateHolder;
import collect.CollectionUtil;
import collect.HeaderBlock;
import collect.HeaderMap;

/**
 * The headers of an RTSP message: the values of each header under its canonical name, in arrival
 * order. Built from a header builder (a type-11 RuntimeStateHolder, see its addHeader).
 */
public class RtspHeaders {
    /** Header names in their canonical spelling (RFC 2326 and the extensions the client sends). */
    private static final String[] NAMES = {"Accept", "Allow", "Authorization", "Bandwidth", "Blocksize",
            "Cache-Control", "Connection", "Content-Base", "Content-Encoding", "Content-Language",
            "Content-Length", "Content-Location", "Content-Type", "CSeq", "Date", "Expires", "Location",
            "Proxy-Authenticate", "Proxy-Require", "Public", "Range", "RTP-Info", "RTCP-Interval", "Scale",
            "Session", "Speed", "Supported", "Timestamp", "Transport", "User-Agent", "Via", "WWW-Authenticate"};

    /** Values of each header; a header the message lacks has no values. */
    public final Map<String, HeaderBlock<String>> values = new LinkedHashMap<String, HeaderBlock<String>>() {
        @Override
        public HeaderBlock<String> get(Object key) {
            HeaderBlock<String> found = super.get(key);
            return found == null ? HeaderBlock.<String>empty() : found;
        }
    };

    public RtspHeaders(RuntimeStateHolder builder) {
        Map<?, ?> grouped = (Map<?, ?>) ((RuntimeStateHolder) builder.payload).payload;
        for (Map.Entry<?, ?> entry : grouped.entrySet()) {
            values.put((String) entry.getKey(), HeaderBlock.<String>copyOf((Collection<String>) entry.getValue()));
        }
    }

    /** The name in its canonical spelling when it is a known header (case ignored), else as given. */
    public static String canonicalName(String name) {
        for (String known : NAMES) {
            if (known.equalsIgnoreCase(name)) {
                return known;
            }
        }
        return name;
    }

    /** The last value of the header, or null when the message lacks it. */
    public String get(String name) {
        HeaderBlock<String> headerValues = values.get(canonicalName(name));
        return headerValues.isEmpty() ? null : CollectionUtil.last(headerValues);
    }

    /** All headers by name. */
    public HeaderMap toMap() {
        return new HeaderMap(values);
    }
}
