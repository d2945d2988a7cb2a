package playback.events;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

import media.timeline.PeriodExtras;

/**
 * One period of a timeline: the window it belongs to, its length, where it starts in that window,
 * its ad extras, and whether it is a placeholder. Its bundle keeps all but id and uid.
 */
public final class HttpHelpers implements Bundleable {

    public static final String KEY_WINDOW_INDEX = Integer.toString(0, 36);
    public static final String KEY_DURATION = Integer.toString(1, 36);
    public static final String KEY_POSITION = Integer.toString(2, 36);
    public static final String KEY_PLACEHOLDER = Integer.toString(3, 36);
    public static final String KEY_EXTRAS = Integer.toString(4, 36);

    public Object id;
    public Object uid;
    public int windowIndex;
    /** -9223372036854775807 when unknown. */
    public long durationUs;
    public long positionInWindowUs;
    public PeriodExtras extras = PeriodExtras.NONE;
    public boolean isPlaceholder;

    /** Sets every field and returns this period. */
    public HttpHelpers set(Object id, Object uid, int windowIndex, long durationUs, long positionInWindowUs,
            PeriodExtras extras, boolean isPlaceholder) {
        this.id = id;
        this.uid = uid;
        this.windowIndex = windowIndex;
        this.durationUs = durationUs;
        this.positionInWindowUs = positionInWindowUs;
        this.extras = extras;
        this.isPlaceholder = isPlaceholder;
        return this;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_WINDOW_INDEX, windowIndex);
        bundle.putLong(KEY_DURATION, durationUs);
        bundle.putLong(KEY_POSITION, positionInWindowUs);
        bundle.putBoolean(KEY_PLACEHOLDER, isPlaceholder);
        // The bundle reader falls back to NONE, so NONE is left out.
        if (extras != PeriodExtras.NONE) {
            bundle.putBundle(KEY_EXTRAS, extras.toBundle());
        }
        return bundle;
    }
}
