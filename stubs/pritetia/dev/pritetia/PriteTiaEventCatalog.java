/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

import java.util.Map;

public final class PriteTiaEventCatalog {
    public final String catalogVersion;

    public PriteTiaEventCatalog(String catalogVersion) {
        this.catalogVersion = catalogVersion;
    }

    public void validateSource(Source source) {
        if (source == null || source.appId == null || source.appId.isEmpty()) {
            throw new IllegalArgumentException("source.appId");
        }
    }

    /** Checks the names and gives the event type, category and name joined by a dot. */
    public String validateEvent(String category, String eventName, Map<String, Object> fields) {
        if (category == null || category.isEmpty()) throw new IllegalArgumentException("category");
        if (eventName == null || eventName.isEmpty()) throw new IllegalArgumentException("eventName");
        return category + "." + eventName;
    }
}
