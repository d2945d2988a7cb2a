package seeker;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

/** Looks for a target time in a stretch of a stream, one binary search step at a time. */
public interface TimestampSearcher {

    SearchResult searchForTimestamp(ExtractorInput input, long targetTimeUs) throws IOException;

    /** The search ended; scratch state can go. */
    void onSeekFinished();
}
