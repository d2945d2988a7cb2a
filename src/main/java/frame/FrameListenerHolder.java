package frame;

import com.google.android.exoplayer2.util.VideoFrameProcessingException;

/** A video frame processor's owner of its listener, which is told of processing errors (DispatchRunnable kind 22). */
public final class FrameListenerHolder {

    /** Told when processing a frame fails. */
    public interface Listener {
        void onError(VideoFrameProcessingException exception);
    }

    public final Listener listener;

    public FrameListenerHolder(Listener listener) {
        this.listener = listener;
    }
}
