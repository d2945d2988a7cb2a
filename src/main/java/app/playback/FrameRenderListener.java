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
        // The owner's target must be the video pipeline and its offset this listener's generation.
        RtspVideoPipeline callback = (RtspVideoPipeline) context.target;
        // The render gate generation is read once, before any checks, and passed on with the frame.
        long generation = callback.renderGate.generation;
        // Counted before filtering, so callbackCount includes rejected callbacks.
        callback.stats.callbackCount++;
        callback.stats.lastCallbackPtsUs = presentationTimeUs;
        callback.stats.lastCallbackRenderNs = renderTimeNs;
        callback.stats.lastCallbackArrivalNs = System.nanoTime();
        callback.stats.callbackListenerGeneration = context.timeOffset;
        long codecListener = callback.renderGeneration.get();
        long currentListener = context.timeOffset;
        // A generation of 0 or less, or one differing from this listener's, sends late callbacks
        // from a replaced listener to oldListenerCallbacks.
        if (codecListener <= 0L || codecListener != currentListener) {
            callback.stats.oldListenerCallbacks++;
            return;
        }
        // Frames before the first pts released since the gate advanced return without touching
        // any reject counter.
        if (presentationTimeUs < callback.deadlineNs.get()) {
            return;
        }
        boolean eos = callback.stopped.get();
        long output = callback.lastDecodedPts.get();
        long submission = callback.lastRenderPtsUs.get();
        // Only times after the last submission and up to the last output pass. With submission 100
        // and output 300, 200 passes while 100 and 350 fail.
        if (eos || output < 0 || presentationTimeUs > output
                || (submission >= 0 && presentationTimeUs <= submission)) {
            // stopped is read again, so the counter follows its value at this moment.
            if (callback.stopped.get()) {
                callback.stats.gateRejectedCallbacks++;
            } else {
                callback.stats.ptsRejectedCallbacks++;
            }
            return;
        }
        callback.stats.acceptedCallbacks++;
        callback.stats.acceptedListenerGeneration = context.timeOffset;
        callback.markRendered(
                presentationTimeUs,
                RtspVideoPipeline.nowMs(),
                renderTimeNs,
                generation,
                context.timeOffset,
                "media_codec_frame_rendered",
                true
        );
    }
}
