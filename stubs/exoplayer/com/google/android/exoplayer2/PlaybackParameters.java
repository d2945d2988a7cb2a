// Stand-in for ExoPlayer's com.google.android.exoplayer2.PlaybackParameters (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import android.os.Bundle;

/** Playback speed and pitch. */
public final class PlaybackParameters implements Bundleable {

    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

    /** Bundle key of the speed. */
    public static final String C = Integer.toString(0, 36);

    /** Bundle key of the pitch. */
    public static final String D = Integer.toString(1, 36);

    public final float speed;

    public final float pitch;

    /** Microseconds of media per millisecond of playout at this speed. */
    public final int B;

    public PlaybackParameters(float speed, float pitch) {
        if (!(speed > 0) || !(pitch > 0)) {
            throw new IllegalArgumentException();
        }
        this.speed = speed;
        this.pitch = pitch;
        this.B = Math.round(speed * 1000f);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putFloat(C, speed);
        bundle.putFloat(D, pitch);
        return bundle;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlaybackParameters)) {
            return false;
        }
        PlaybackParameters other = (PlaybackParameters) obj;
        return speed == other.speed && pitch == other.pitch;
    }

    @Override
    public int hashCode() {
        return 31 * (527 + Float.floatToRawIntBits(speed)) + Float.floatToRawIntBits(pitch);
    }
}
