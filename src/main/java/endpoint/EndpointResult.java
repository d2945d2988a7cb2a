package endpoint;

/** The outcome of an endpoint lookup: an address, or an error code. */
public final class EndpointResult {

    public final String address;

    public final String error;

    private EndpointResult(String address, String error) {
        this.address = address;
        this.error = error;
    }

    public static EndpointResult error(String error) {
        return new EndpointResult(null, error);
    }
}
