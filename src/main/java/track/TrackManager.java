package track;

import android.os.Looper;

import com.google.android.exoplayer2.Format;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the decryption session of a track's format on the playback looper. Tracks asked for
 * ahead of playback wait as PendingTrack (DispatchRunnable kind 21) and are kept in pending.
 */
public abstract class TrackManager {
    /** Users of the manager; 0 once it was released. */
    public int refCount;
    public Looper looper;
    public final Set<PendingTrack> pending = new HashSet<>();

    /** The session for a format, acquired on the given looper. */
    public abstract Object createTrack(Looper looper, Object callback, Format format, boolean preacquired);
}
