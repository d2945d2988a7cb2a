package model;

import dev.pritetia.Source;

import java.util.List;

/**
 * One batch of analytics events before encryption (schema pritetia.event-batch.v1). The events are
 * sent as they are, so compression is "none".
 */
public final class EventBatch {
    public final String batchId;
    public final String createdAt;
    public final Source source;
    public final int eventCount;
    public final String compression;
    public final List events;

    public EventBatch(String batchId, String createdAt, Source source, List events) {
        this.batchId = batchId;
        this.createdAt = createdAt;
        this.source = source;
        this.events = events;
        this.eventCount = events.size();
        this.compression = "none";
    }
}
