package endpoint;

/** A request to look up an endpoint by key. */
public final class EndpointRequest {

    public final String key;

    public EndpointRequest(String key) {
        this.key = key;
    }
}
