/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class PriteTiaClient {
    public void trackScreenViewed(String screenName, Map<String, ?> dimensions) {}

    public void trackAppOpened(Map<String, ?> dimensions) {}

    public void trackCommandInvoked(String commandName, Map<String, ?> parameters) {}

    /** Nothing is queued, so the flush is complete at once. */
    public Future flush() {
        return CompletableFuture.completedFuture(null);
    }

    public void close() {}
}
