/*
 * Turns a JSON policy string into an AdmissionPolicy of three limits, and decides access for a
 * media source by purpose code. parsePolicy checks the size and schemaVersion, then descends
 * through features, webPage and android with readObjectSection, and reads each limit with
 * readLongLimit. If any of those sections is absent, the policy is three zeros. Problems found
 * while checking or parsing come out as IllegalArgumentException.
 */
package app.capability;

import java.nio.charset.StandardCharsets;

import admission.AdmissionPolicy;
import lombok.SneakyThrows;
import org.json.JSONObject;

public abstract class CapabilityPolicyParser {

    /**
     * The limit is applied to both the character count and the UTF-8 byte count.
     */
    private static final int MAX_POLICY_JSON_BYTES = 16 * 1024;

    /**
     * Absent keys, JSON null and blank strings read as 0, and any other non-number throws. A
     * number must be whole, non-negative and at most 2^53-1. So 12.0 returns 12, while 1.5, -1 or
     * 1e16 throw.
     */
    @SneakyThrows
    public static long readLongLimit(JSONObject json, String name) {
        String field = name;
        if (!json.has(field) || json.isNull(field)) return 0L;
        Object value = json.get(field);
        if (value instanceof String && ((String) value).trim().isEmpty()) return 0L;
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Capability limit must be a number");
        }
        double numeric = ((Number) value).doubleValue();
        if (Double.isNaN(numeric) || Double.isInfinite(numeric) || numeric < 0
                || numeric > 9_007_199_254_740_991d || numeric != Math.rint(numeric)) {
            throw new IllegalArgumentException("Capability limit must be a nonnegative safe integer");
        }
        return ((Number) value).longValue();
    }

    /**
     * Returns null for a missing or JSON-null key so lookups can be chained. An array, a string or
     * any other non-object value throws.
     */
    @SneakyThrows
    public static JSONObject readObjectSection(JSONObject root, String name) {
        if (!root.has(name) || root.isNull(name)) return null;
        Object value = root.get(name);
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("Capability policy section must be an object");
        }
        return (JSONObject) value;
    }

    public static AdmissionPolicy parsePolicy(String json) {
        if (json == null) return new AdmissionPolicy(0, 0, 0);
        // The byte count is computed only when the character count passes. For example, 10,000
        // two-byte characters pass the first test but make 20,000 bytes and are rejected.
        if (json.length() > MAX_POLICY_JSON_BYTES
                || json.getBytes(StandardCharsets.UTF_8).length > MAX_POLICY_JSON_BYTES) {
            throw new IllegalArgumentException("Capability policy is too large");
        }
        if (json.trim().isEmpty()) return new AdmissionPolicy(0, 0, 0);
        try {
            JSONObject root = new JSONObject(json);
            // schemaVersion is optional. When present it must be a number equal to 1, so 1.0
            // passes while "1" or 2 throw.
            if (root.has("schemaVersion")) {
                Object version = root.get("schemaVersion");
                if (!(version instanceof Number) || ((Number) version).doubleValue() != 1) {
                    throw new IllegalArgumentException("Unsupported capability policy schema");
                }
            }
            JSONObject features = readObjectSection(root, "features");
            JSONObject webPage = features == null ? null : readObjectSection(features, "webPage");
            JSONObject android = webPage == null ? null : readObjectSection(webPage, "android");
            if (android == null) return new AdmissionPolicy(0, 0, 0);
            return new AdmissionPolicy(
                    readLongLimit(android, "minApiLevel"),
                    readLongLimit(android, "minTotalMemoryBytes"),
                    readLongLimit(android, "minAvailableMemoryBytes")
            );
        } catch (IllegalArgumentException e) {
            // Rethrown unchanged so its specific message is kept. Other failures, such as org.json
            // parse errors, are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid capability policy", e);
        }
    }

    /**
     * A null source always passes. Otherwise purpose 2 passes, purpose 4 passes only when
     * trustedWebPage is true, and every other purpose is refused.
     */
    public static boolean isAccessAllowed(MediaSource2 src, int purpose, boolean trustedWebPage) {
        if (src == null) return true;
        if (purpose == 2) return true;
        if (purpose == 4) return trustedWebPage;
        return false;
    }
}
