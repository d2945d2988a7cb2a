/*
 * Declares a source that supplies a name and an Endpoint to callers.
 */
package app.update;

import endpoint.Endpoint;

public interface EndpointSource {
    String name();

    Endpoint endpoint();
}
