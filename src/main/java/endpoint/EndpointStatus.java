package endpoint;

/** Whether endpoint lookups are available. */
public final class EndpointStatus {

    /** Nothing resolved yet. */
    public static final EndpointStatus DEFAULT = new EndpointStatus(false);

    public final boolean available;

    public EndpointStatus(boolean available) {
        this.available = available;
    }
}
