package playback.events;

import android.os.Bundle;

import app.castplayer.Assertions;

import com.google.android.exoplayer2.Bundleable;

/** A heart rating (type 0): unrated, or rated with or without a heart. */
public final class Coordinator extends Rating {

    static final String KEY_RATED = Integer.toString(1, 36);
    static final String KEY_HEART = Integer.toString(2, 36);

    public static final Bundleable.Creator CREATOR = bundle -> {
        Assertions.checkArgument(bundle.getInt(KEY_TYPE, -1) == 0);
        return bundle.getBoolean(KEY_RATED, false)
                ? new Coordinator(bundle.getBoolean(KEY_HEART, false)) : new Coordinator();
    };

    public final boolean rated;
    public final boolean isHeart;

    public Coordinator() {
        rated = false;
        isHeart = false;
    }

    public Coordinator(boolean isHeart) {
        rated = true;
        this.isHeart = isHeart;
    }

    @Override
    public boolean isRated() {
        return rated;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, 0);
        bundle.putBoolean(KEY_RATED, rated);
        bundle.putBoolean(KEY_HEART, isHeart);
        return bundle;
    }
}
