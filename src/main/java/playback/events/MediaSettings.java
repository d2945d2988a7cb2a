package playback.events;

import android.os.Bundle;

import app.castplayer.Assertions;

import com.google.android.exoplayer2.Bundleable;

/** A percentage rating (type 1): unrated (-1), or 0 to 100. */
public final class MediaSettings extends Rating {

    static final String KEY_PERCENT = Integer.toString(1, 36);

    public static final Bundleable.Creator CREATOR = bundle -> {
        Assertions.checkArgument(bundle.getInt(KEY_TYPE, -1) == 1);
        float percent = bundle.getFloat(KEY_PERCENT, -1.0f);
        return percent == -1.0f ? new MediaSettings() : new MediaSettings(percent);
    };

    public final float percent;

    public MediaSettings() {
        percent = -1.0f;
    }

    public MediaSettings(float percent) {
        Assertions.checkArgument(percent >= 0.0f && percent <= 100.0f, "percent must be in [0, 100]");
        this.percent = percent;
    }

    @Override
    public boolean isRated() {
        return percent != -1.0f;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, 1);
        bundle.putFloat(KEY_PERCENT, percent);
        return bundle;
    }
}
