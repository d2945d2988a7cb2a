package cast.sort;

/** An in-band DASH event: the sample time it arrived at and the event time it announces. */
public final class EventTime {
    public final long presentationTimeUs;
    public final long eventTimeUs;

    public EventTime(long presentationTimeUs, long eventTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
        this.eventTimeUs = eventTimeUs;
    }
}
