package playback.events;

import com.google.android.exoplayer2.Timeline;

/** One media source of a player's playlist, with its uid and the timeline it last reported. */
public final class MediaSourceInfo {
    public final Object uid;
    public Timeline timeline;

    public MediaSourceInfo(Object uid, Timeline timeline) {
        this.uid = uid;
        this.timeline = timeline;
    }
}
