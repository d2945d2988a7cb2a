package playback;

/**
 * The stretched samples waiting to be written: the sample array (short[]), the read offset in
 * samples, the whole frames left, and the StagedBlock they belong to.
 */
public final class StagedOutput {
    public Object samples;
    public int offset;
    public int remainingFrames;
    public Object block;
}
