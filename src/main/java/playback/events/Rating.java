package playback.events;

import com.google.android.exoplayer2.Bundleable;

/**
 * A user rating of a media item. Its bundle carries the rating type under KEY_TYPE: 0 heart
 * (Coordinator), 1 percentage (MediaSettings), 2 stars (SampleSource), 3 thumbs (AppTheme).
 */
public abstract class Rating implements Bundleable {

    public static final String KEY_TYPE = Integer.toString(0, 36);

    Rating() {
    }

    /** Whether the user gave a rating at all. */
    public abstract boolean isRated();
}
