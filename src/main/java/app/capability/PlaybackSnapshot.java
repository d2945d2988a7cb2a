package app.capability;

/**
 * What an adapter switch or restore carries over: the media, the position, the speed, the volume
 * and whether it was playing.
 */
public final class PlaybackSnapshot {
    public final MediaSource2 media;
    public final long positionMs;
    public final float speed;
    public final float volume;
    public final boolean playing;

    public PlaybackSnapshot(MediaSource2 media, long positionMs, float speed, float volume, boolean playing) {
        this.media = media;
        this.positionMs = Math.max(0L, positionMs);
        this.speed = speed;
        this.volume = volume;
        this.playing = playing;
    }
}
