package app.playback;

import android.media.AudioTrack;

import com.pelvilia.receiver.player.rtspnative.codec.RtspAudioPipeline;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Attaches AudioTracks to an RTSP audio pipeline one at a time and releases detached ones on its
 * own thread, because pause/flush/stop/release can block. A release failure is kept in failure and
 * refuses every later attach. Fields are guarded by this object's monitor.
 */
public final class AudioTrackManager {
    public final RtspAudioPipeline owner;
    public final ExecutorService executor;
    public boolean shutDown;
    public Throwable failure;
    public TrackTask attached;
    public TrackTask activeTask;
    public long lastSessionId;
    public long attachCount;
    public int pendingReleases;
    public volatile long pauseErrors;
    public volatile long releaseErrors;

    public AudioTrackManager(RtspAudioPipeline owner) {
        this.owner = owner;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CastNativeRtspAudioRelease");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** A task can be released once the pipeline let go of it, and only once. */
    public static boolean isReleasable(TrackTask task) {
        return task.released && !task.releaseQueued;
    }

    /** True while no release is in flight. */
    public synchronized boolean isIdle() {
        return pendingReleases == 0;
    }

    /** Queues the release of a detached task's track; runs inline once the executor is gone. */
    public void release(TrackTask task) {
        synchronized (this) {
            if (task.releaseQueued) {
                return;
            }
            task.releaseQueued = true;
            pendingReleases++;
        }
        Runnable runner = new CallbackRunner(owner, task);
        try {
            executor.execute(runner);
        } catch (RejectedExecutionException rejected) {
            runner.run();
        }
    }

    /** A track made after shutdown is never adopted: it is released straight away. */
    public void submitTrack(AudioTrackHolder holder) {
        TrackTask task = new TrackTask(0L, holder);
        synchronized (this) {
            task.released = true;
        }
        release(task);
    }

    /** Releases the task's track (on the release thread, through CallbackRunner). */
    public void execute(TrackTask task) {
        AudioTrack track = task.holder == null ? null : task.holder.track;
        try {
            if (track != null) {
                try {
                    track.pause();
                    track.flush();
                    track.stop();
                } catch (Throwable stopError) {
                    pauseErrors++;
                }
                try {
                    track.release();
                } catch (Throwable releaseError) {
                    releaseErrors++;
                    synchronized (this) {
                        if (failure == null) {
                            failure = releaseError;
                        }
                    }
                }
            }
        } finally {
            synchronized (this) {
                if (attached == task) {
                    attached = null;
                }
                pendingReleases = Math.max(0, pendingReleases - 1);
            }
        }
    }

    /** Refuses new tracks and lets the release thread end after the queued releases. */
    public void shutdown() {
        synchronized (this) {
            shutDown = true;
        }
        executor.shutdown();
    }
}
