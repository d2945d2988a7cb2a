package app.playback;

import android.media.AudioTrack;

/**
 * The underrun total of an audio output: the attached track and its generation, the total
 * counted so far, and the track's own count at the last reading (so a restarted track counter is
 * not counted twice).
 */
public final class UnderrunSnapshot {
    public final AudioTrack track;
    public final long generation;
    public final long total;
    public final int lastCount;

    public UnderrunSnapshot(AudioTrack track, long generation, long total, int lastCount) {
        this.track = track;
        this.generation = generation;
        this.total = total;
        this.lastCount = lastCount;
    }
}
