/*
 * Ties one RTSP track's feedback controller to a Loader thread and a TaskQueue reader and drives
 * them as a unit: restartLoading runs the controller's RtspClient on the loader, seekTo cancels
 * the current attempt and repositions the reader, and release stops and cancels everything once.
 */
package app.cast.dispatch;

import app.task.TaskQueue;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod;

import loader.Loader;

public final class RtspMediaPeriodLoader {

    public final RtspMediaPeriod stream;
    public final Loader loader;
    public final TaskQueue dataReader;
    public final RtcpFeedbackController feedback;
    public boolean released;
    public boolean prepared;

    public RtspMediaPeriodLoader(
            RtspMediaPeriod stream,
            TrackState trackSource,
            int channelId,
            BatchUploader sink) {
        this.stream = stream;
        feedback = new RtcpFeedbackController(stream, trackSource, channelId, sink);
        // Loader thread name built from channelId and the RtspLoaderWrapper prefix.
        loader = new Loader(AirPlayStatusCodes.threadName(channelId, "ExoPlayer:RtspMediaPeriod:RtspLoaderWrapper "));
        dataReader = new TaskQueue(stream.B, null, null);
        dataReader.dispatchTarget = stream.D;
    }

    public final void release() {
        if (!released) {
            feedback.feedbackSender.stop();
            feedback.cancelPending();
            released = true;
            // The released flag makes release idempotent, so RtspMediaPeriod.s runs only on the
            // first call.
            RtspMediaPeriod.s(stream);
        }
    }

    public final void seekTo(long positionUs) {
        if (!released) {
            Attempt attempt = feedback.feedbackSender.currentAttempt;
            // The cancel flag is set under the attempt's lock, then the reader is deactivated
            // before its position changes.
            synchronized (attempt.lock) {
                attempt.cancelled = true;
            }
            dataReader.setActive(false);
            dataReader.positionUs = positionUs;
        }
    }

    public final void restartLoading() {
        RtspClient rtspClient = feedback.feedbackSender;
        RtspMediaPeriod.InternalListener rtspStreamCallbacks = stream.D;
        loader.startLoading(rtspClient, rtspStreamCallbacks, 0);
    }
}
