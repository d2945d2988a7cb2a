package app.cache.net;

/** An action with its kind and label. */
public final class PendingAction {
    public final String kind;
    public final String label;
    public final Runnable action;

    /**
     * Stores the arguments as given; none of them is checked for null.
     */
    public PendingAction(String kind, String label, Runnable action) {
        this.kind = kind;
        this.label = label;
        this.action = action;
    }
}
