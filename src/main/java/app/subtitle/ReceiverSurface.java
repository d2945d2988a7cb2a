package app.subtitle;

import java.util.List;

/** Decoded subtitles: event times in order, and the cues shown from each time on. */
public interface ReceiverSurface {
    /** Index of the first event time strictly after timeUs, or -1 when there is none. */
    int indexOfTime(long timeUs);

    /** Number of event times. */
    int countEntries();

    /** The event time at index. */
    long getValueAt(int index);

    /** The cues shown at timeUs. */
    List getCuesAt(long timeUs);
}
