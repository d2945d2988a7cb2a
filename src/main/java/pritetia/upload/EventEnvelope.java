package pritetia.upload;

import app.access.SessionInfo;

import dev.pritetia.Identity;
import dev.pritetia.Source;

import java.util.Map;

/**
 * One analytics event with its source, identity and session, as EventSession.newEvent builds it
 * and the batch encoder writes it (schema pritetia.event-envelope.v1).
 */
public final class EventEnvelope {
    public final String catalogVersion;
    public final String eventId;
    public final String occurredAt;
    public final String collectedAt;
    public final Source source;
    public final Identity identity;
    public final SessionInfo session;
    public final String category;
    public final String name;
    public final Map<String, Object> properties;
    public final String privacyClass;

    public EventEnvelope(String catalogVersion, String eventId, String occurredAt, String collectedAt, Source source,
            Identity identity, SessionInfo session, String category, String name, Map<String, Object> properties,
            String privacyClass) {
        this.catalogVersion = catalogVersion;
        this.eventId = eventId;
        this.occurredAt = occurredAt;
        this.collectedAt = collectedAt;
        this.source = source;
        this.identity = identity;
        this.session = session;
        this.category = category;
        this.name = name;
        this.properties = properties;
        this.privacyClass = privacyClass;
    }
}
