package playback.events;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriodId;

/**
 * A player's playback state at one moment: its timeline, the playing period, the position at which
 * the last discontinuity started (positionUs) and the current playback position.
 */
public final class EventTime {
    public final Timeline timeline;
    public final MediaPeriodId mediaPeriodId;
    public final long positionUs;
    public final long playbackPositionUs;

    public EventTime(Timeline timeline, MediaPeriodId mediaPeriodId, long positionUs, long playbackPositionUs) {
        this.timeline = timeline;
        this.mediaPeriodId = mediaPeriodId;
        this.positionUs = positionUs;
        this.playbackPositionUs = playbackPositionUs;
    }
}
