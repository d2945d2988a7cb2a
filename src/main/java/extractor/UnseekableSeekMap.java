package extractor;

import app.extraction.SeekMap;
import app.extraction.SeekPoint;
import app.extraction.SeekPoints;

/** A seek map of a stream that can't seek: every seek goes to the start. */
public final class UnseekableSeekMap implements SeekMap {
    private final long durationUs;
    private final SeekPoints startSeekPoints;

    public UnseekableSeekMap(long durationUs) {
        this.durationUs = durationUs;
        SeekPoint start = new SeekPoint(0L, 0L);
        this.startSeekPoints = new SeekPoints(start, start);
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        return startSeekPoints;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }
}
