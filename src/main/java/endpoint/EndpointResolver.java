package endpoint;

/** Resolves the endpoint for a key at a time. */
public interface EndpointResolver {

    EndpointResult resolve(long timestamp, String key);
}
