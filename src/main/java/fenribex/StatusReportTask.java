package fenribex;

import android.util.Log;

import app.task.SampleDataQueue;

/**
 * Posted by FenriBexEngine.reportFailure: closes the failed channel off the caller's lock, logs the
 * failure, redraws the image without the ended gesture and, for a kept session, retries.
 */
public final class StatusReportTask implements Runnable {
    public final FenriBexEngine engine;
    public final OutboundChannel closing;
    public final String detail;
    public final long epoch;
    public final boolean replacing;
    public final SampleDataQueue session;

    public StatusReportTask(FenriBexEngine engine, OutboundChannel closing, String detail, long epoch,
            boolean replacing, SampleDataQueue session) {
        this.engine = engine;
        this.closing = closing;
        this.detail = detail;
        this.epoch = epoch;
        this.replacing = replacing;
        this.session = session;
    }

    @Override
    public void run() {
        if (closing != null) closing.close();
        Log.w("FenriBex", detail);
        engine.playbackSession.refreshImageWindow();
        if (replacing && session != null) FenriBexEngine.scheduleReconnect(engine, session, epoch);
    }
}
