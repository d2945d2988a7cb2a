package playback.events;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;

/**
 * The player's queue of media periods as the analytics side sees it: each change of the queue is
 * handed on, on the application thread, with the id of the period being read (PlayerTaskRunnable
 * kind 7).
 */
public final class SessionEventForwarder {

    /** Told of the current period queue and the period being read. */
    public interface QueueListener {
        void dispatch(List<?> queue, MediaSource.MediaPeriodId readingPeriodId);
    }

    public final QueueListener listeners;

    public SessionEventForwarder(QueueListener listeners) {
        this.listeners = listeners;
    }
}
