package endpoint;

/** Probes whether an endpoint answers. */
public interface EndpointProbe {

    EndpointResult probe();

    EndpointStatus status();
}
