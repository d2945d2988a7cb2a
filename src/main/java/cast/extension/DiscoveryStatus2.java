/*
 * Collects discovery announcement counters and the last event and error. toJson renders them
 * together with the send policy, a dispatch JSON fragment and per-interface status into one JSON
 * object. Its methods are synchronized on the instance, so toJson reads a consistent set of
 * fields. Each interface's JSON is embedded whole and is also scanned as text for the latest
 * M-SEARCH time and remote.
 */
package cast.extension;

import options.SendOptions;
import java.util.Collections;
import java.util.List;

public final class DiscoveryStatus2 {

    public int aliveSuccessCount;

    public int byebyeSuccessCount;

    public int failureCount;

    public int skippedCount;

    public long lastAliveAtMs;

    public long lastByebyeAtMs;

    public long generation;

    public String signature = "";

    public String lastEvent = "";

    public String lastError = "";


    public final synchronized String toJson(SendOptions policy, List<DiscoveryStatus> interfaces, String sessionJson) {

        StringBuilder ifJson = new StringBuilder();

        ifJson.append('[');

        // A null policy or interface list falls back to the defaults or an empty list, so the
        // output still has both keys.
        SendOptions activePolicy = policy != null ? policy : SendOptions.defaults();
        List<DiscoveryStatus> activeInterfaces = interfaces != null ? interfaces : Collections.<DiscoveryStatus>emptyList();

        // Report the most recent M-SEARCH seen on any interface.
        long lastMSearchAt = 0;
        String lastMSearchRemote = "";
        for (int i = 0; i < activeInterfaces.size(); i++) {
            if (i > 0) ifJson.append(',');

            DiscoveryStatus iface = activeInterfaces.get(i);
            ifJson.append(iface.toJson());

            // A malformed or missing value only skips the scan for that interface; its JSON is
            // still in the array.
            try {
                String ifJ = iface.toJson();
                // 18 and 21 are the lengths of the prefixes "lastMSearchAtMs": and
                // "lastMSearchRemote":". The number ends at the next comma or closing brace. With
                // interfaces reporting 100 and 250, the result is 250 with that interface's
                // remote; a tie keeps the earlier interface.
                int idx = ifJ.indexOf("\"lastMSearchAtMs\":");
                if (idx >= 0) {
                    int end = ifJ.indexOf(',', idx + 18);
                    if (end < 0) end = ifJ.indexOf('}', idx + 18);
                    long t = Long.parseLong(ifJ.substring(idx + 18, end));
                    if (t > lastMSearchAt) {
                        lastMSearchAt = t;
                        int ridx = ifJ.indexOf("\"lastMSearchRemote\":\"");
                        if (ridx >= 0) {
                            int rend = ifJ.indexOf('"', ridx + 21);
                            lastMSearchRemote = rend >= 0 ? ifJ.substring(ridx + 21, rend) : "";
                        } else {
                            lastMSearchRemote = "";
                        }
                    }
                }
            } catch (Exception e) { /* ignore */ }
        }

        ifJson.append(']');

        StringBuilder sb = new StringBuilder();

        // sessionJson is inserted raw as the dispatch value, with null or blank replaced by {};
        // the string fields are escaped.
        sb.append("{\"policy\":").append(activePolicy.toJson()).append(",\"dispatch\":")

                .append(sessionJson == null || sessionJson.trim().length() == 0 ? "{}" : sessionJson)

                .append(",\"generation\":").append(generation).append(",\"signature\":\"")

                .append(escapeJson(signature)).append("\",\"lastEvent\":\"").append(escapeJson(lastEvent))

                .append("\",\"lastError\":\"").append(escapeJson(lastError)).append("\",\"lastAliveAtMs\":")

                .append(lastAliveAtMs).append(",\"lastByebyeAtMs\":").append(lastByebyeAtMs)
                .append(",\"lastMSearchAtMs\":").append(lastMSearchAt)
                .append(",\"lastMSearchRemote\":\"").append(escapeJson(lastMSearchRemote)).append("\"")
                .append(",\"interfaces\":").append(ifJson.toString())

                .append(",\"aliveSuccessCount\":").append(aliveSuccessCount)

                .append(",\"byebyeSuccessCount\":").append(byebyeSuccessCount)

                .append(",\"failureCount\":").append(failureCount)

                .append(",\"skippedCount\":").append(skippedCount).append("}");

        return sb.toString();
    }


    public final synchronized int getFailureCount() {

        return failureCount;
    }


    public final synchronized void setGeneration(long generation, String signature) {

        this.generation = generation;

        this.signature = signature == null ? "" : signature;
    }


    /**
     * Backslashes are doubled first so that the backslashes added before quotes, CR and LF are not
     * doubled again; null becomes empty.
     */
    public static String escapeJson(String value) {

        String s = value == null ? "" : value;

        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }
}
