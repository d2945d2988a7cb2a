package playback.events;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

/** A star rating (type 2): up to maxStars stars, or unrated (-1). */
public final class SampleSource extends Rating {

    public static final String KEY_MAX = Integer.toString(1, 36);
    public static final String KEY_VALUE = Integer.toString(2, 36);

    /** Reads the bundle with the player's bundle reader for star ratings. */
    public static final Bundleable.Creator CREATOR = new PlayerBundleFactory(2);

    public final int maxStars;
    public final float starRating;

    public SampleSource(int maxStars) {
        if (maxStars <= 0) {
            throw new IllegalArgumentException("maxStars must be a positive integer");
        }
        this.maxStars = maxStars;
        this.starRating = -1.0f;
    }

    public SampleSource(float starRating, int maxStars) {
        if (maxStars <= 0) {
            throw new IllegalArgumentException("maxStars must be a positive integer");
        }
        if (starRating < 0.0f || starRating > maxStars) {
            throw new IllegalArgumentException("starRating is out of range [0, maxStars]");
        }
        this.maxStars = maxStars;
        this.starRating = starRating;
    }

    @Override
    public boolean isRated() {
        return starRating != -1.0f;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, 2);
        bundle.putInt(KEY_MAX, maxStars);
        bundle.putFloat(KEY_VALUE, starRating);
        return bundle;
    }
}
