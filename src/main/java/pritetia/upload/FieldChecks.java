package pritetia.upload;

import java.util.Map;

/**
 * Event properties must have non-empty names and plain JSON values: null, text, numbers or
 * booleans.
 */
public final class FieldChecks {
    private FieldChecks() {
    }

    public static void checkFields(Map<String, Object> fields) {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isEmpty()) {
                throw new IllegalArgumentException("event property name must be non-empty");
            }
            Object value = entry.getValue();
            if (value != null && !(value instanceof String) && !(value instanceof Number)
                    && !(value instanceof Boolean)) {
                throw new IllegalArgumentException("unsupported value for event property " + key);
            }
        }
    }
}
