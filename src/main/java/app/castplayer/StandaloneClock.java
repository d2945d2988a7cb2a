package app.castplayer;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.util.Clock;

import entry.EntryInfo;

/** A media clock that advances from a base position by elapsed real time, scaled by the
 *  playback speed, while started. An instance built with the field-wise constructor only
 *  holds the given values and is not usable as a clock. */
public final class StandaloneClock implements PlaybackControl {

    /**
     * baseUs is in microseconds, while baseElapsedMs is in the clock's milliseconds.
     */
    public long baseUs;
    public final Object clock;
    public Object parameters = PlaybackParameters.DEFAULT;
    public long baseElapsedMs;
    public boolean started;

    /**
     * clock and parameters hold strings here, so the casts in the clock methods would fail.
     */
    public StandaloneClock(long position, String name, String detail, long value,
            boolean running) {
        baseUs = position;
        clock = name == null ? "" : name;
        parameters = detail == null ? "" : detail;
        baseElapsedMs = value;
        started = running;
        positionUs = position;
        playbackParameters = detail == null ? "" : detail;
        lastElapsedRealtime = value;
    }

    /** The same record read under the names an image-session decision uses. */
    public long positionUs;
    public String playbackParameters;
    public long lastElapsedRealtime;

    /** A decision that keeps the requested canvas state: its canvas, focused window and revision, not applied. */
    public static StandaloneClock create(long generation, app.capability.CanvasState state) {
        return new StandaloneClock(generation, state.canvasId, state.focusedWindowId, state.revision, false);
    }

    /**
     * Always built stopped.
     */
    public static StandaloneClock fromEntry(long position, EntryInfo entry) {
        String detail = entry.detail;
        long value = entry.value;
        return new StandaloneClock(position, entry.name, detail, value, false);
    }

    /**
     * Starts stopped at position 0 with default parameters.
     */
    public StandaloneClock(Clock clock) {
        this.clock = clock;
    }

    /** Sets the base position; while started, elapsed time is counted from now. */
    public void resetPosition(long positionUs) {
        baseUs = positionUs;
        if (started) {
            baseElapsedMs = ((Clock) clock).elapsedRealtime();
        }
    }

    @Override
    public long getPositionUs() {
        // While stopped, the position stays at baseUs.
        long position = baseUs;
        if (started) {
            // Measured from the last rebase, so resetPosition() while started restarts this at
            // zero.
            long elapsedMs = ((Clock) clock).elapsedRealtime() - baseElapsedMs;
            PlaybackParameters playbackParameters = (PlaybackParameters) parameters;
            position += playbackParameters.speed == 1f ? Util.msToUs(elapsedMs)
                    : elapsedMs * playbackParameters.B;
        }
        return position;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return (PlaybackParameters) parameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters parameters) {
        if (started) {
            // Fold the preceding rate in before switching, so the advanced position stays
            // continuous across the change.
            resetPosition(getPositionUs());
        }
        this.parameters = parameters;
    }
}
