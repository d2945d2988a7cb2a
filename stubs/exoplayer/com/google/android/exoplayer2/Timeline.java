// Stand-in for ExoPlayer's com.google.android.exoplayer2.Timeline (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. This build names isEmpty p,
// getPeriod f and getWindow m.
package com.google.android.exoplayer2;

import playback.events.HttpHelpers;

/** The windows and periods of what a player plays; subclasses say what they hold. */
public abstract class Timeline {

    /** True when the timeline has no windows. */
    public abstract boolean p();

    /** Fills period with period periodIndex (with its id and uid when setIds) and returns it. */
    public abstract HttpHelpers f(int periodIndex, HttpHelpers period, boolean setIds);

    /** Fills window with window windowIndex, projected defaultPositionProjectionUs ahead, and returns it. */
    public abstract m_2 m(int windowIndex, m_2 window, long defaultPositionProjectionUs);

    /** The number of periods. */
    public abstract int getPeriodCount();

    /** getPeriodByUid: fills period with the period whose uid is periodUid and returns it. */
    public HttpHelpers g(Object periodUid, HttpHelpers period) {
        for (int index = 0; index < getPeriodCount(); index++) {
            f(index, period, true);
            if (java.util.Objects.equals(period.uid, periodUid)) {
                return period;
            }
        }
        throw new IllegalArgumentException("No period with uid " + periodUid);
    }
}
