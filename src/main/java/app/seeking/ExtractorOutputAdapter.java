package app.seeking;

import app.extraction.SeekMap;
import app.extraction.SeekPoint;
import app.extraction.SeekPoints;
import app.playback.TimedSink;

/** The seek map of a stream that starts timeOffset bytes into its input: positions are moved by that offset. */
public final class ExtractorOutputAdapter implements SeekMap {

    public final TimedSink holder;

    public final SeekMap seekMap;

    public ExtractorOutputAdapter(TimedSink holder, SeekMap seekMap) {
        this.holder = holder;
        this.seekMap = seekMap;
    }

    @Override
    public boolean isSeekable() {
        return seekMap.isSeekable();
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        SeekPoints points = seekMap.getSeekPoints(timeUs);
        long offset = holder.timeOffset;
        return new SeekPoints(new SeekPoint(points.first.timeUs, points.first.position + offset),
                new SeekPoint(points.second.timeUs, points.second.position + offset));
    }

    @Override
    public long getDurationUs() {
        return seekMap.getDurationUs();
    }
}
