// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.MediaPeriodId (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

/** Names a media period: a is the period's uid; an ad period has an ad group index of 0 or more. */
public class MediaPeriodId {

    public final Object a;

    public final int adGroupIndex;

    public MediaPeriodId(Object periodUid) {
        this(periodUid, -1);
    }

    public MediaPeriodId(Object periodUid, int adGroupIndex) {
        this.a = periodUid;
        this.adGroupIndex = adGroupIndex;
    }

    /** isAd: whether this period plays an ad. */
    public boolean a() {
        return adGroupIndex != -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MediaPeriodId)) {
            return false;
        }
        MediaPeriodId other = (MediaPeriodId) obj;
        return java.util.Objects.equals(a, other.a) && adGroupIndex == other.adGroupIndex;
    }

    @Override
    public int hashCode() {
        return 31 * java.util.Objects.hashCode(a) + adGroupIndex;
    }
}
