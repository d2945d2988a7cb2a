package app.subtitle;

import java.util.Collections;
import java.util.List;

/** Decoded subtitles of kind 2: one list of cues shown from time 0 on. */
public final class BufferPool implements ReceiverSurface {
    public final int kind;
    public final List cues;

    public BufferPool(int kind, List cues) {
        this.kind = kind;
        this.cues = cues;
    }

    @Override
    public int indexOfTime(long timeUs) {
        return timeUs < 0L ? 0 : -1;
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
        return 0L;
    }

    @Override
    public List getCuesAt(long timeUs) {
        return timeUs >= 0L ? cues : Collections.emptyList();
    }
}
