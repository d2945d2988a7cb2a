/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

import java.util.Map;

public class PriteTiaClient {
    public void trackScreenViewed(String screenName, Map<String, ?> dimensions) {}

    public void trackAppOpened(Map<String, ?> dimensions) {}

    public void close() {}
}
