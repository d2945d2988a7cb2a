package media;

import app.castplayer.NetworkMonitor;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A step of a frame sink run on the frame processor's thread: 0 flush (queued frames dropped),
 * 1 end of input (queued frames dropped, nothing more comes), 2 release (queued frames dropped).
 */
public final class SinkTask implements Runnable, app.effect.FrameTask {

    public final NetworkMonitor sink;

    public final int code;

    public SinkTask(NetworkMonitor sink, int code) {
        this.sink = sink;
        this.code = code;
    }

    @Override
    public void run() {
        ((LinkedBlockingQueue) sink.third).clear();
    }
}
