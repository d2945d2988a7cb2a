package extractor;

import app.castplayer.Util;
import app.extraction.SeekMap;
import app.extraction.SeekPoint;
import app.extraction.SeekPoints;

/** Seeks a FLAC stream through its seek table; offsets count from the first frame's position. */
public final class IndexSeekMap implements SeekMap {

    private final SendOptions streamInfo;

    private final long firstFramePosition;

    private final int firstPointIndex;

    public IndexSeekMap(SendOptions streamInfo, long firstFramePosition, int firstPointIndex) {
        this.streamInfo = streamInfo;
        this.firstFramePosition = firstFramePosition;
        this.firstPointIndex = firstPointIndex;
    }

    @Override
    public boolean isSeekable() {
        return this.streamInfo.seekSampleNumbers != null && this.streamInfo.seekSampleNumbers.length > this.firstPointIndex;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        long[] samples = this.streamInfo.seekSampleNumbers;
        if (!this.isSeekable()) {
            SeekPoint start = new SeekPoint(0L, this.firstFramePosition);
            return new SeekPoints(start, start);
        }
        long targetSample = Util.clamp(timeUs * this.streamInfo.sampleRate / 1000000L, 0L, Math.max(0L, this.streamInfo.totalSamples - 1L));
        int index = Math.max(this.firstPointIndex, Util.floorIndex(samples, targetSample, true));
        SeekPoint first = this.pointAt(index);
        if (first.timeUs == timeUs || index == samples.length - 1) {
            return new SeekPoints(first, first);
        }
        return new SeekPoints(first, this.pointAt(index + 1));
    }

    private SeekPoint pointAt(int index) {
        return new SeekPoint(this.streamInfo.sampleToUs(this.streamInfo.seekSampleNumbers[index]), this.firstFramePosition + this.streamInfo.seekOffsets[index]);
    }

    @Override
    public long getDurationUs() {
        return this.streamInfo.durationUs();
    }
}
