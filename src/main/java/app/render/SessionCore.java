package app.render;

import app.castplayer.TextureInfo;
import app.player.ui.FrameProcessor;

import java.util.ArrayDeque;

/**
 * Feeds frames to a consuming stage only as fast as it has room for them. Frames that arrive
 * while it is full wait here in order; an end of stream waits behind them. All hand-overs run as
 * tasks on the frame processor.
 */
public final class SessionCore {

    /** A waiting frame; a null texture marks the end of the current stream. */
    private static final class Pending {
        final TextureInfo texture;
        final long presentationTimeUs;

        Pending(TextureInfo texture, long presentationTimeUs) {
            this.texture = texture;
            this.presentationTimeUs = presentationTimeUs;
        }
    }

    public final FrameSource consumer;

    public final FrameProcessor executor;

    private final ArrayDeque<Pending> available = new ArrayDeque<>();

    /** How many more frames the consumer said it can take. */
    private int capacity;

    public SessionCore(FrameSource consumer, FrameProcessor executor) {
        this.consumer = consumer;
        this.executor = executor;
    }

    /** The consumer can take one more frame: hand over the oldest waiting one, or remember the room. */
    public synchronized void resume() {
        Pending pending = available.poll();
        if (pending == null) {
            capacity++;
            return;
        }
        if (pending.texture == null) {
            executor.submit2(new FrameTask(consumer, 1));
            return;
        }
        executor.submit2(() -> consumer.queueInputFrame(pending.texture, pending.presentationTimeUs));
        Pending next = available.peek();
        if (next != null && next.texture == null) {
            executor.submit2(new FrameTask(consumer, 1));
            available.remove();
        }
    }

    /** After a flush: no room is known and nothing waits. */
    public synchronized void start() {
        capacity = 0;
        available.clear();
    }

    /** A new output frame from the producer: passed on at once if there is room, else kept. */
    public synchronized void render(TextureInfo texture, long presentationTimeUs) {
        if (capacity > 0) {
            executor.submit2(() -> consumer.queueInputFrame(texture, presentationTimeUs));
            capacity--;
        } else {
            available.add(new Pending(texture, presentationTimeUs));
        }
    }

    /** The producer's stream ended: tell the consumer now, or after the frames still waiting. */
    public synchronized void pause() {
        if (available.isEmpty()) {
            executor.submit2(new FrameTask(consumer, 1));
        } else {
            available.add(new Pending(null, 0));
        }
    }

    /** Frames waiting for room (for diagnostics). */
    public synchronized int waitingCount() {
        return available.size();
    }
}
