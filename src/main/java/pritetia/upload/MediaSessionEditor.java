package pritetia.upload;

import java.util.Map;

/**
 * Readies event properties for JSON: text-like values (StringBuilder, char, ...) become Strings.
 */
public final class MediaSessionEditor {
    private MediaSessionEditor() {
    }

    public static void prepareFields(Map<String, Object> fields) {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof CharSequence || value instanceof Character) {
                entry.setValue(value.toString());
            }
        }
    }
}
