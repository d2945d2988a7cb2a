package media.effects;

import com.google.android.exoplayer2.util.VideoFrameProcessingException;

/** Hears of failures while effects process video frames. */
public interface EffectListener {

    void onFrameProcessingError(VideoFrameProcessingException exception);
}
