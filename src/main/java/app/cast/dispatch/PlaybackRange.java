package app.cast.dispatch;

import com.google.android.exoplayer2.ParserException;

/**
 * The time range of an RTSP PLAY response (its Range header, "npt=START-END" in seconds, START may be
 * "now" and END may be missing).
 */
public final class PlaybackRange implements DispatchHost {
    /** Unset end or duration. */
    public static final long TIME_UNSET = -9223372036854775807L;
    /** The range when the response has no Range header: from the start, open-ended. */
    public static final PlaybackRange DEFAULT = new PlaybackRange(0L, TIME_UNSET);

    public final long startTimeMs;
    public final long stopTimeMs;

    public PlaybackRange(long startTimeMs, long stopTimeMs) {
        this.startTimeMs = startTimeMs;
        this.stopTimeMs = stopTimeMs;
    }

    public static PlaybackRange parse(String range) throws ParserException {
        String value = range.trim();
        if (!value.startsWith("npt=")) {
            throw ParserException.c("unsupported Range: " + range);
        }
        String[] bounds = value.substring(4).split("-", -1);
        if (bounds.length != 2) {
            throw ParserException.c("malformed Range: " + range);
        }
        try {
            long start = bounds[0].equals("now") ? 0L : (long) (Float.parseFloat(bounds[0]) * 1000);
            long stop = bounds[1].isEmpty() ? TIME_UNSET : (long) (Float.parseFloat(bounds[1]) * 1000);
            if (stop != TIME_UNSET && stop < start) {
                throw ParserException.c("range ends before it starts: " + range);
            }
            return new PlaybackRange(start, stop);
        } catch (NumberFormatException e) {
            throw ParserException.b(range, e);
        }
    }
}
