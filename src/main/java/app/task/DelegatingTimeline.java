package app.task;

import com.google.android.exoplayer2.Timeline;

import playback.events.HttpHelpers;

/** A timeline that answers from another one; subclasses override what they change. */
public abstract class DelegatingTimeline extends Timeline {
    public final Timeline delegate;

    public DelegatingTimeline(Timeline delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean p() {
        return delegate.p();
    }

    @Override
    public HttpHelpers f(int periodIndex, HttpHelpers period, boolean setIds) {
        return delegate.f(periodIndex, period, setIds);
    }

    @Override
    public Timeline.Window m(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        return delegate.m(windowIndex, window, defaultPositionProjectionUs);
    }
}
