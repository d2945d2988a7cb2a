/*
 * Three choices, each carrying a lowercase label set at construction. getDisplayName returns fixed
 * display text for EXIT and STAY, and default text for AUTO.
 */
package app.update;

public enum EndAction {
    AUTO("auto"),
    EXIT("exit"),
    STAY("stay");

    public final String label;

    EndAction(String persisted) {
        label = persisted;
    }

    public final String getDisplayName() {
        if (this == EXIT) {
            return "\u8fd4\u56de\u9996\u9875";
        }
        if (this == STAY) {
            return "\u505c\u7559\u64ad\u653e\u9875";
        }
        return "\u81ea\u52a8";
    }
}
