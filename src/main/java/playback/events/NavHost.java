package playback.events;

import android.os.Bundle;

import app.task.TrackGroupInfo;

import com.google.android.exoplayer2.Bundleable;

/**
 * One track group as the player offers it: the group, whether it may switch adaptively between
 * its tracks, and per track its support level and whether it is selected.
 */
public final class NavHost implements Bundleable {

    public static final String KEY_GROUP = Integer.toString(0, 36);
    public static final String KEY_LEVELS = Integer.toString(1, 36);
    public static final String KEY_SELECTED = Integer.toString(3, 36);
    public static final String KEY_ADAPTIVE = Integer.toString(4, 36);

    public final TrackGroupInfo group;
    public final boolean adaptiveSupported;
    public final int[] trackSupport;
    public final boolean[] trackSelected;

    public NavHost(TrackGroupInfo group, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
        if (trackSupport.length != group.length || trackSelected.length != group.length) {
            throw new IllegalArgumentException("one support level and one selection flag per track");
        }
        this.group = group;
        this.adaptiveSupported = adaptiveSupported && group.length > 1;
        this.trackSupport = trackSupport.clone();
        this.trackSelected = trackSelected.clone();
    }

    /** True when any track of the group is selected. */
    public boolean isSelected() {
        for (boolean selected : trackSelected) {
            if (selected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle(KEY_GROUP, group.toBundle());
        bundle.putIntArray(KEY_LEVELS, trackSupport);
        bundle.putBooleanArray(KEY_SELECTED, trackSelected);
        bundle.putBoolean(KEY_ADAPTIVE, adaptiveSupported);
        return bundle;
    }
}
