package app.task;

import android.util.Pair;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import playback.events.DrmEventHolder;

import java.io.IOException;

/**
 * Runs one onLoadError callback. Mode 0 takes the window index and period id from an
 * EventDispatcher in first and the listener from second.
 */
public final class LoadErrorNotifier implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    public final IOException error;
    public final boolean wasCanceled;

    public LoadErrorNotifier(Object first, Object second, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.error = error;
        this.wasCanceled = wasCanceled;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MediaSourceEventListener.EventDispatcher dispatcher = (MediaSourceEventListener.EventDispatcher) this.first;
                ((MediaSourceEventListener) this.second).onLoadError(dispatcher.a, dispatcher.b, this.loadEventInfo, this.mediaLoadData, this.error, this.wasCanceled);
                return;
            }
        }
        // Every mode other than 0 lands here. first must be a DrmEventHolder and second a Pair
        // holding a non-null Integer, which is unboxed, and a MediaPeriodId.
        MediaSourceEventListener mediaSourceEventListener = ((DrmEventHolder) this.first).eventListener;
        Pair pair = (Pair) this.second;
        mediaSourceEventListener.onLoadError(((Integer) pair.first).intValue(), (MediaSource.MediaPeriodId) pair.second, this.loadEventInfo, this.mediaLoadData, this.error, this.wasCanceled);
    }
}
