/*
 * Runs a TrackTask through the pipeline's attachment and then hands control to the pipeline's
 * release step.
 */
package app.playback;

import com.pelvilia.receiver.player.rtspnative.codec.RtspAudioPipeline;

/**
 * tryCompleteRelease runs even when the task throws.
 */
public final class CallbackRunner implements Runnable {
    public final RtspAudioPipeline owner;
    public final TrackTask task;

    public CallbackRunner(RtspAudioPipeline owner, TrackTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // The owner is read once into a local, so the execute call and the release call go to the
        // same pipeline.
        RtspAudioPipeline pipeline = owner;
        try {
            pipeline.attachment.execute(task);
        } finally {
            pipeline.tryCompleteRelease();
        }
    }
}
