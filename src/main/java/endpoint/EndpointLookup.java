package endpoint;

/** Looks an endpoint up. */
public interface EndpointLookup {

    EndpointResult lookup(EndpointRequest request);
}
