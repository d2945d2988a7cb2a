package seeker;

import com.google.android.exoplayer2.C;

/**
 * The outcome of one timestamp search step: type 0 found the position (bytePosition), -1 the
 * target lies before the searched range, -2 after it (timestamp and bytePosition then narrow the
 * range); NOT_FOUND means no timestamp was seen.
 */
public final class SearchResult {

    public static final SearchResult NOT_FOUND = new SearchResult(C.TIME_UNSET, -1L, -3);

    public final long timestamp;

    public final long bytePosition;

    public final int type;

    public SearchResult(long timestamp, long bytePosition, int type) {
        this.timestamp = timestamp;
        this.bytePosition = bytePosition;
        this.type = type;
    }
}
