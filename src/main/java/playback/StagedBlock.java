package playback;

/**
 * A block of stretched output staged for the AudioTrack: its generation and timeline token, the
 * physical frame it starts at, its size and how much of it was written.
 */
public final class StagedBlock {
    public long generation;
    public Object token;
    public long startFrame;
    public int frames;
    public int consumedFrames;
    public boolean discarded;
}
