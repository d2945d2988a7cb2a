/*
 * Carries out external playback commands on a thread started by the constructor, taking them from
 * the frames queue (capacity 32). Each step is handed to the runtime's main thread, and the worker
 * parks until running is false again, so only one step is in flight at a time. close sets stopped
 * and wakes the thread, which then passes its last request to postResult. ready and current are
 * volatile so that other threads can read the state.
 */
package app.cache.net;

import app.playback.ChannelStopTask;
import app.playback.PlaybackAdapter;
import app.capability.MediaType;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public final class ExternalVideoWorker implements AutoCloseable {
    public final PlaybackAdapter decoder;
    public final ArrayBlockingQueue frames;
    public final AtomicBoolean running;
    public volatile boolean stopped;
    public LoadRequest handler;
    public final Thread thread;
    public volatile boolean ready;
    public volatile DisplayInfo current;
    /**
     * The id of the latest play or photo command, stamped into each report from createFrame.
     */
    public long frameIndex;

    public static boolean isHttpUrl(String str) {
        // Strings over 8192 characters are rejected before parsing.
        if (str.length() > 8192) {
            return false;
        }
        try {
            URI uri = new URI(str);
            // Accepts only http or https, in any letter case, with a host and no user-info part; a
            // parse error gives false.
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    public final DisplayInfo createFrame(int i) {
        // A status report with the current frameIndex, the given state code, zeroed values and a
        // microsecond timestamp from System.nanoTime.
        return new DisplayInfo(this.frameIndex, i, 0.0d, 0.0d, 0.0d, 0.0d, false, false, System.nanoTime() / 1000, 0L);
    }

    public ExternalVideoWorker(ReceiverRuntime runtime) {
        PlaybackAdapter decoderSession = new PlaybackAdapter(runtime);
        this.frames = new ArrayBlockingQueue(32);
        this.running = new AtomicBoolean();
        this.decoder = decoderSession;
        // ChannelStopTask kind 1 receives this worker, and the thread starts at once.
        this.thread = new Thread(new ChannelStopTask(1, this), "External-video");
        this.thread.start();
    }

    /**
     * The body of the "External-video" thread: it takes the sender's commands in order. Play (1) and
     * photo (5) start a new external playback, stopping the one before, and the worker keeps its
     * request. Each command, and a status poll every 500 ms while a playback runs, is then applied on
     * the runtime's main thread by PlayerTaskRunnable kind 2, which stores the report in current and
     * wakes this thread. When the worker is closed its playback is stopped.
     */
    public final void runCommands() {
        while (!this.stopped) {
            LoadOptions command = (LoadOptions) this.frames.poll();
            LoadRequest request = this.handler;
            // Idle, with nothing queued and nothing playing, so the thread parks until it is
            // unparked.
            if (command == null && request == null) {
                LockSupport.park(this);
                continue;
            }
            if (command != null && (command.command == 1 || command.command == 5)) {
                if (request != null) {
                    // The previous request goes to postResult before the new one replaces it.
                    this.decoder.postResult(request);
                }
                this.frameIndex = command.id;
                MediaType type = command.command == 5 ? MediaType.IMAGE
                        : command.url.toLowerCase(java.util.Locale.ROOT).contains(".m3u8") ? MediaType.HLS : MediaType.VIDEO;
                // Only play commands pass command.value; photos pass 0.0.
                request = this.decoder.buildExternalSession(command.id, command.url, command.command == 1 ? command.value : 0.0, type);
                this.handler = request;
                this.ready = request != null;
                // If session setup fails, the worker reports state 4 and skips the main-thread
                // step.
                if (request == null) {
                    this.current = createFrame(4);
                    continue;
                }
            }
            // Set before the step is posted, so that the step can clear it; the wait loop below
            // depends on this order.
            this.running.set(true);
            app.task.PlayerTaskRunnable step = new app.task.PlayerTaskRunnable(2, this, request, command);
            android.os.Handler main = ((ReceiverRuntime) this.decoder.primary).mainHandler;
            // With no handler, or when posting fails, the step runs on this thread.
            if (main == null || !main.post(step)) {
                step.run();
            }
            // Waits until the step clears running; close also ends the wait.
            while (this.running.get() && !this.stopped) {
                LockSupport.park(this);
            }
            // Command 4 drops the current request. With no command the pass was a status poll, so
            // the next poll comes 500 ms later.
            if (command != null && command.command == 4) {
                this.handler = null;
                this.ready = false;
            } else if (command == null) {
                LockSupport.parkNanos(this, 500000000L);
            }
        }
        // On exit the last request is detached and passed to postResult.
        LoadRequest last = this.handler;
        this.handler = null;
        if (last != null) {
            this.decoder.postResult(last);
        }
    }

    @Override
    public final void close() {
        this.stopped = true;
        LockSupport.unpark(this.thread);
    }

}
