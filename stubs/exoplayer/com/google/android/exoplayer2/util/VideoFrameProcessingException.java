// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.VideoFrameProcessingException (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

/** A failure while processing video frames, with the time of the frame it happened on. */
public class VideoFrameProcessingException extends Exception {

    public final long presentationTimeUs;

    public VideoFrameProcessingException(String message) {
        super(message);
        this.presentationTimeUs = C.TIME_UNSET;
    }

    public VideoFrameProcessingException(Throwable cause, long presentationTimeUs) {
        super(cause);
        this.presentationTimeUs = presentationTimeUs;
    }

    /** Wraps an exception, keeping one that already is a VideoFrameProcessingException. */
    public static VideoFrameProcessingException a(Exception exception, long presentationTimeUs) {
        return exception instanceof VideoFrameProcessingException ? (VideoFrameProcessingException) exception
                : new VideoFrameProcessingException(exception, presentationTimeUs);
    }

    /** The same as {@link #a}, under its plain name. */
    public static VideoFrameProcessingException from(Exception exception, long presentationTimeUs) {
        return a(exception, presentationTimeUs);
    }
}
