/*
 * Immutable health snapshot of running flags, port, advertised locations, last error and recovery
 * details, serialized by toJson. The constructor leaves no field null: missing strings become
 * empty, and blank JSON fragments become {}. A negative port or timestamp is clamped to 0, and the
 * location list is copied into an unmodifiable list. withError builds an all-down snapshot
 * carrying only an error text. toJson escapes plain strings but inserts the three JSON fragments
 * verbatim, so they must already be valid JSON.
 */
package app.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StatusSnapshot {
    public final boolean healthy;
    public final boolean recovering;
    public final boolean httpRunning;
    public final int httpPort;
    public final boolean publisherRunning;
    public final List<String> advertisedLocations;
    public final String lastError;
    public final String ssdpJson;
    public final String dlnaPublicationJson;
    public final String lastRecoveryAction;
    public final String lastRecoveryReason;
    public final long lastRecoveryAtMs;
    public final String lastRecoveryResult;
    public final String dispatchJson;

    public StatusSnapshot(
            boolean healthy,
            boolean recovering,
            boolean httpRunning,
            int httpPort,
            boolean publisherRunning,
            List<String> advertisedLocations,
            String lastError,
            String ssdpJson,
            String dlnaPublicationJson,
            String lastRecoveryAction,
            String lastRecoveryReason,
            long lastRecoveryAtMs,
            String lastRecoveryResult,
            String dispatchJson) {
        this.healthy = healthy;
        this.recovering = recovering;
        this.httpRunning = httpRunning;
        // Clamping keeps negatives out; for example, -1 becomes 0, and the same rule applies to
        // lastRecoveryAtMs below.
        this.httpPort = Math.max(0, httpPort);
        this.publisherRunning = publisherRunning;
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // through.
        this.advertisedLocations = advertisedLocations == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(advertisedLocations));
        this.lastError = lastError == null ? "" : lastError;
        // Whitespace-only text counts as blank, so null, an empty string and a run of spaces all
        // become {}.
        this.ssdpJson = ssdpJson == null || ssdpJson.trim().length() == 0 ? "{}" : ssdpJson;
        this.dlnaPublicationJson = dlnaPublicationJson == null || dlnaPublicationJson.trim().length() == 0
                ? "{}"
                : dlnaPublicationJson;
        this.lastRecoveryAction = lastRecoveryAction == null ? "" : lastRecoveryAction;
        this.lastRecoveryReason = lastRecoveryReason == null ? "" : lastRecoveryReason;
        this.lastRecoveryAtMs = Math.max(0L, lastRecoveryAtMs);
        this.lastRecoveryResult = lastRecoveryResult == null ? "" : lastRecoveryResult;
        this.dispatchJson = dispatchJson == null || dispatchJson.trim().length() == 0 ? "{}" : dispatchJson;
    }

    /**
     * All flags are false, the port is 0 and there are no locations, while lastRecoveryAction is
     * NOOP. A null error ends up as an empty string.
     */
    public static StatusSnapshot withError(String error) {
        return new StatusSnapshot(
                false,
                false,
                false,
                0,
                false,
                Collections.emptyList(),
                error,
                "{}",
                "{}",
                "NOOP",
                "",
                0L,
                "",
                "{}");
    }

    public final String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"healthy\":").append(healthy)
                .append(",\"recovering\":").append(recovering)
                .append(",\"httpRunning\":").append(httpRunning)
                .append(",\"httpPort\":").append(httpPort)
                .append(",\"publisherRunning\":").append(publisherRunning)
                .append(",\"advertisedLocations\":[");
        for (int index = 0; index < advertisedLocations.size(); index++) {
            // A comma goes before every item except the first, so two locations give ["a","b"] and
            // an empty list gives [].
            if (index > 0) {
                builder.append(',');
            }
            // Each entry goes through escapeJson, so a null entry is written as an empty string.
            builder.append('"').append(escapeJson(advertisedLocations.get(index))).append('"');
        }
        // The fragment fields are appended raw, without quotes or escaping; the constructor's {}
        // default keeps blanks from breaking the output.
        builder.append(']')
                .append(",\"lastRecoveryAction\":\"").append(escapeJson(lastRecoveryAction)).append('"')
                .append(",\"lastRecoveryReason\":\"").append(escapeJson(lastRecoveryReason)).append('"')
                .append(",\"lastRecoveryAtMs\":").append(lastRecoveryAtMs)
                .append(",\"lastRecoveryResult\":\"").append(escapeJson(lastRecoveryResult)).append('"')
                .append(",\"lastError\":\"").append(escapeJson(lastError)).append('"')
                .append(",\"dlnaPublication\":").append(dlnaPublicationJson)
                .append(",\"dispatch\":").append(dispatchJson)
                .append(",\"ssdp\":").append(ssdpJson)
                .append('}');
        return builder.toString();
    }

    /**
     * Only backslash, quote, CR and LF are escaped, backslash first so the backslashes added for
     * the others are not doubled. For example, a"b becomes a\"b, while a tab passes through
     * unchanged.
     */
    public static String escapeJson(String value) {
        String safe = value == null ? "" : value;
        return safe
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }
}
