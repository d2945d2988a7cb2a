package media.timeline;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

/**
 * The extras of a timeline period: the ad group times inside it. Nothing here inserts ads, so
 * NONE (no ad groups) is the usual value; other values only travel through bundles.
 */
public final class PeriodExtras implements Bundleable {

    static final String KEY_AD_GROUP_TIMES = Integer.toString(1, 36);

    public static final PeriodExtras NONE = new PeriodExtras(new long[0]);

    public static final Bundleable.Creator CREATOR = bundle -> {
        long[] times = bundle.getLongArray(KEY_AD_GROUP_TIMES);
        return times == null || times.length == 0 ? NONE : new PeriodExtras(times);
    };

    /** Start of each ad group in the period, in microseconds. */
    public final long[] adGroupTimesUs;

    public PeriodExtras(long[] adGroupTimesUs) {
        this.adGroupTimesUs = adGroupTimesUs.clone();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLongArray(KEY_AD_GROUP_TIMES, adGroupTimesUs);
        return bundle;
    }
}
