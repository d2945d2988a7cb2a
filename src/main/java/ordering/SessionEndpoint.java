package ordering;

/**
 * Holds the empty comparison chain that every ordering starts from.
 */
public final class SessionEndpoint {
    public static final CallbackTask ordering = new CallbackTask(0);

    private SessionEndpoint() {
    }
}
