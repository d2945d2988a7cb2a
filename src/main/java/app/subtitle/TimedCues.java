package app.subtitle;

import java.util.Collections;
import java.util.List;

/** Decoded subtitles with a single event: the cues shown from timeUs on. */
public final class TimedCues implements ReceiverSurface {
    public final long timeUs;
    public final List cues;

    public TimedCues(long timeUs, List cues) {
        this.timeUs = timeUs;
        this.cues = cues == null ? Collections.emptyList() : cues;
    }

    @Override
    public int indexOfTime(long time) {
        return time < timeUs ? 0 : -1;
    }

    @Override
    public int countEntries() {
        return 1;
    }

    @Override
    public long getValueAt(int index) {
        if (index != 0) {
            throw new IllegalArgumentException("index " + index);
        }
        return timeUs;
    }

    @Override
    public List getCuesAt(long time) {
        return time >= timeUs ? cues : Collections.emptyList();
    }
}
