package effect;

import com.google.android.exoplayer2.util.VideoFrameProcessingException;

/** Told when the video frame processor fails. */
public interface ProcessingListener {

    void onFrameProcessingError(VideoFrameProcessingException exception);
}
