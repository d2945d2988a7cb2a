package dash;

import event.EventMessage;

/** The events of one DASH EventStream element and the presentation time of each, in µs. */
public final class EventStream {
    public final EventMessage[] events;
    public final long[] chunkTimesUs;

    public EventStream(EventMessage[] events, long[] chunkTimesUs) {
        this.events = events;
        this.chunkTimesUs = chunkTimesUs;
    }
}
