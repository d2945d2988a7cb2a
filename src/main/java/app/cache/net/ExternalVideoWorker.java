package app.cache.net;

import app.playback.ChannelStopTask;
import app.playback.PlaybackAdapter;
import app.capability.LoadRequest;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * Starts its "External-video" thread in the constructor. Close stops it through a flag and an
 * unpark, not an interrupt.
 */
public final class ExternalVideoWorker implements AutoCloseable {
    public final PlaybackAdapter decoder;
    public final ArrayBlockingQueue frames;
    public final AtomicBoolean running;
    public volatile boolean stopped;
    public LoadRequest handler;
    public final Thread thread;
    public volatile boolean ready;
    public volatile DisplayInfo current;
    public long frameIndex;

    /**
     * True only for parseable absolute http or https URIs that have a host and no user-info.
     * Strings over 8192 characters are rejected before parsing.
     */
    public static boolean isHttpUrl(String str) {
        if (str.length() > 8192) {
            return false;
        }
        try {
            URI uri = new URI(str);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    public final DisplayInfo createFrame(int i) {
        // The timestamp is in microseconds, taken from System.nanoTime.
        return new DisplayInfo(this.frameIndex, i, 0.0d, 0.0d, 0.0d, 0.0d, false, false, System.nanoTime() / 1000, 0L);
    }

    public ExternalVideoWorker(ReceiverRuntime runtime) {
        PlaybackAdapter decoderSession = new PlaybackAdapter(runtime);
        // Holds at most 32 frames.
        this.frames = new ArrayBlockingQueue(32);
        this.running = new AtomicBoolean();
        this.decoder = decoderSession;
        this.thread = new Thread(new ChannelStopTask(1, this), "External-video");
        this.thread.start();
    }

    @Override
    public final void close() {
        // The flag is set before the unpark, so the woken thread sees it.
        this.stopped = true;
        LockSupport.unpark(this.thread);
    }

}
