package app.playback;

import android.media.AudioTrack;
import android.os.Build;

/** AudioTrack calls that differ by API level, for the audio pipeline's underrun counter. */
public final class AudioTrackCompat implements AudioFault {

    /** The track's underrun count, or 0 below API 24 where AudioTrack does not report it. */
    public int getUnderrunCount(AudioTrack track) {
        return track != null && Build.VERSION.SDK_INT >= 24 ? Math.max(0, track.getUnderrunCount()) : 0;
    }
}
