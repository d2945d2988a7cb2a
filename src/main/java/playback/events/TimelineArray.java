package playback.events;

import com.google.android.exoplayer2.Timeline;

/**
 * The timeline of a playlist: the timelines of its media sources one after another, one window for
 * each source. Period and window indices run across all of them.
 */
public final class TimelineArray extends Timeline {
    public final Timeline[] timelines;

    public TimelineArray(Timeline[] timelines) {
        this.timelines = timelines;
    }

    @Override
    public boolean p() {
        for (Timeline timeline : timelines) {
            if (!timeline.p()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public HttpHelpers f(int periodIndex, HttpHelpers period, boolean setIds) {
        int first = 0;
        for (int index = 0; index < timelines.length; index++) {
            int count = timelines[index].getPeriodCount();
            if (periodIndex < first + count) {
                timelines[index].f(periodIndex - first, period, setIds);
                period.windowIndex = index;
                return period;
            }
            first += count;
        }
        throw new IndexOutOfBoundsException("period " + periodIndex);
    }

    @Override
    public Timeline.Window m(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        return timelines[windowIndex].m(0, window, defaultPositionProjectionUs);
    }

    @Override
    public int getPeriodCount() {
        int count = 0;
        for (Timeline timeline : timelines) {
            count += timeline.getPeriodCount();
        }
        return count;
    }
}
