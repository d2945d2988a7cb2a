package video;

import com.google.android.exoplayer2.video.VideoSize;

/**
 * The output state of a video sink: the generation of its current output surface, the surface, and
 * the size of the frames it outputs (sizeChanged marks a size not yet reported).
 */
public final class VideoState {
    public long currentGeneration;
    public Object surface;
    public VideoSize videoSize;
    public boolean sizeChanged;
}
