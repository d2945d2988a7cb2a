package endpoint;

/**
 * The endpoint half of an app.update.EndpointSource pair. Its callers read nothing from it, so it
 * declares no members.
 */
public interface Endpoint {
}
