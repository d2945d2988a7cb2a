/*
 * Holds the result of extractor selection: the chosen extractor, the format it was chosen for, and
 * the timestamp adjuster to use with it. EMPTY_POSITION is one PositionHolder shared by every
 * user.
 */
package app.cache.media;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.util.TimestampAdjuster;

public final class ExtractorHolder {
    public static final PositionHolder EMPTY_POSITION = new PositionHolder();
    public final Extractor extractor;
    public final Format format;
    public final TimestampAdjuster timestampAdjuster;

    public ExtractorHolder(Extractor extractor, Format format, TimestampAdjuster timestampAdjuster) {
        this.extractor = extractor;
        this.format = format;
        this.timestampAdjuster = timestampAdjuster;
    }
}
