package playback.events;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

/** A thumbs rating (type 3): unrated, thumbs up or thumbs down. */
public final class AppTheme extends Rating {

    public static final String KEY_RATED = Integer.toString(1, 36);
    public static final String KEY_VALUE = Integer.toString(2, 36);

    /** Reads the bundle with the player's bundle reader for thumbs ratings. */
    public static final Bundleable.Creator CREATOR = new PlayerBundleFactory(3);

    public final boolean rated;
    public final boolean isThumbsUp;

    public AppTheme() {
        rated = false;
        isThumbsUp = false;
    }

    public AppTheme(boolean isThumbsUp) {
        rated = true;
        this.isThumbsUp = isThumbsUp;
    }

    @Override
    public boolean isRated() {
        return rated;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, 3);
        bundle.putBoolean(KEY_RATED, rated);
        bundle.putBoolean(KEY_VALUE, isThumbsUp);
        return bundle;
    }
}
