package video;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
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
    /** A failure of the frame processing, kept until the player next checks the sink. */
    public ExoPlaybackException pendingError;

    /** The player error for a failure while this sink processed frames of the given input format. */
    public ExoPlaybackException buildError(Throwable cause, Format format, boolean recoverable, int errorCode) {
        return new ExoPlaybackException("Video sink error, format=" + format + ", recoverable=" + recoverable, cause, errorCode);
    }
}
