package app.playback;

import android.media.MediaCodec;

/** Passes MediaCodec frame-rendered callbacks to the video renderer's stats and release logic. */
public final class FrameRenderListener implements MediaCodec.OnFrameRenderedListener {
    public final TimedSink owner;

    /**
     * @param owner holder of the video renderer and of this listener's generation
     */
    public FrameRenderListener(TimedSink owner) {
        this.owner = owner;
    }

    /**
     * @param mediaCodec codec that rendered the frame
     * @param presentationTimeUs presentation time of the rendered frame
     * @param renderTimeNs system time at which the frame was rendered
     */
    @Override
    public final void onFrameRendered(MediaCodec mediaCodec, long presentationTimeUs, long renderTimeNs) {
        TimedSink context = owner;
        // The owner's target must be the VideoRenderer and its offset this listener's generation.
        VideoRenderer callback = (VideoRenderer) context.target;
        // The codec generation is read once, before any checks, and passed on with the frame.
        long generation = callback.codecState.generation;
        // Counted before filtering, so callbackCount includes rejected callbacks.
        callback.stats.callbackCount++;
        callback.stats.lastCallbackPtsUs = presentationTimeUs;
        callback.stats.lastCallbackRenderNs = renderTimeNs;
        callback.stats.lastCallbackArrivalNs = System.nanoTime();
        callback.stats.callbackListenerGeneration = context.timeOffset;
        long codecListener = callback.codecListenerGeneration.get();
        long currentListener = context.timeOffset;
        // A generation of 0 or less, or one differing from this listener's, sends late callbacks
        // from a replaced listener to oldListenerCallbacks.
        if (codecListener <= 0L || codecListener != currentListener) {
            callback.stats.oldListenerCallbacks++;
            return;
        }
        // Frames below the policy value return without touching any reject counter.
        if (presentationTimeUs < callback.policy.get()) {
            return;
        }
        boolean eos = callback.eosQueued.get();
        long output = callback.lastOutputPtsUs.get();
        long submission = callback.lastSubmittedPtsUs.get();
        // Only times after the last submission and up to the last output pass. With submission 100
        // and output 300, 200 passes while 100 and 350 fail.
        if (eos || output < 0 || presentationTimeUs > output
                || (submission >= 0 && presentationTimeUs <= submission)) {
            // eosQueued is read again, so the counter follows its value at this moment.
            if (callback.eosQueued.get()) {
                callback.stats.gateRejectedCallbacks++;
            } else {
                callback.stats.ptsRejectedCallbacks++;
            }
            return;
        }
        callback.stats.acceptedCallbacks++;
        callback.stats.acceptedListenerGeneration = context.timeOffset;
        callback.markLastFrameDelivered(
                presentationTimeUs,
                VideoRenderer.now(),
                renderTimeNs,
                generation,
                context.timeOffset,
                "media_codec_frame_rendered",
                true
        );
    }
}
