/*
 * Wraps a timeline so that every period it returns is flagged as a placeholder. f asks the
 * delegate for the period, then loads that period's window into one Window field that every call
 * reuses.
 */
package playback.events;

import com.google.android.exoplayer2.Timeline;

import app.task.DelegatingTimeline;
import media.timeline.PeriodExtras;

public final class WindowedTimeline extends DelegatingTimeline {
    public final Timeline.Window window;

    public WindowedTimeline(Timeline timeline) {
        super(timeline);
        this.window = new Timeline.Window();
    }

    @Override
    public final HttpHelpers f(int periodIndex, HttpHelpers period, boolean setIds) {
        HttpHelpers period2 = this.delegate.f(periodIndex, period, setIds);
        // When the window's a() is true, the period is reset with the id, uid, index, duration and
        // position of the period passed in, but with PeriodExtras.NONE; otherwise only the flag
        // changes.
        if (this.delegate.m(period2.windowIndex, this.window, 0L).a()) {
            period2.set(period.id, period.uid, period.windowIndex, period.durationUs, period.positionInWindowUs, PeriodExtras.NONE, true);
        } else {
            period2.isPlaceholder = true;
        }
        return period2;
    }

    @Override
    public int getPeriodCount() {
        return delegate.getPeriodCount();
    }
}
