/*
 * Serves as one mutable record with two positions and two object slots, whose meaning depends on
 * which constructor built it. As a sample-data node it spans [startPosition, endPosition), holds
 * its memory block in data and links to the following node through next; SampleDataQueue walks
 * these chains. As a task runner it wraps a single-thread executor in next, uses data as its lock,
 * and counts dropped and rejected tasks in the two positions. As a StreamSeeker it keeps seek
 * points in next and a pending seek target in endPosition, which startSeek sets and read reports
 * once.
 */
package app.task;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import app.cache.net.PlaybackEvent;
import app.cache.net.ReceiverRuntime;
import app.cast.CastReceiver;
import app.cast.DaemonThreadFactory;
import app.castplayer.Assertions;
import app.castplayer.Util;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import extractor.IndexSeekMap;
import app.extraction.SeekMap;
import extractor.SendOptions;
import loader.MemoryBlock;
import seeking.StreamSeeker;

import java.io.Serializable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BufferNode implements StreamSeeker {
    public Object data;
    public long endPosition;
    public Object next;
    public long startPosition;

    public BufferNode(Object object, Serializable serializable, long start, long end) {
        this.data = object;
        this.next = serializable;
        this.startPosition = start;
        this.endPosition = end;
    }

    public BufferNode(PlaybackEvent playbackEvent, long start, String string, long end) {
        this.data = playbackEvent;
        this.startPosition = start;
        this.next = string;
        this.endPosition = end;
    }

    /**
     * Builds the task runner: one worker thread, a queue that holds one waiting task, and
     * AbortPolicy so that a full executor throws rather than blocks; both counters start at zero.
     */
    public BufferNode(String threadName) {
        this.data = new Object();
        this.next = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new DaemonThreadFactory(2, threadName), new ThreadPoolExecutor.AbortPolicy());
    }

    public BufferNode(SendOptions sendOptions, EncryptedPayload encryptedPayload) {
        this.data = sendOptions;
        this.next = encryptedPayload;
        // -1 marks both positions as unset: createSeekMap requires startPosition to be assigned
        // first, and read treats any negative endPosition as no pending seek.
        this.startPosition = -1L;
        this.endPosition = -1L;
    }

    /**
     * Creates a sample-data node that covers length bytes from start and has no memory block yet;
     * start 0 and length 65536 give [0, 65536). SampleDataQueue.getWritableLength attaches a block
     * when writing reaches the node.
     */
    public BufferNode(long start, int length) {
        Assertions.checkArgument((MemoryBlock)this.data == null);
        this.startPosition = start;
        this.endPosition = start + (long)length;
    }

    public BufferNode(ReceiverRuntime receiverRuntime, long start, long end, CastReceiver castReceiver) {
        this.next = receiverRuntime;
        this.startPosition = start;
        this.endPosition = end;
        this.data = castReceiver;
    }

    /**
     * Reports the runner's counters as a JSON object such as
     * {"queuedTaskCount":0,"queueCapacity":1,"droppedTaskCount":2,"rejectedTaskCount":1}; the
     * capacity is the constant 1, matching the queue built in the constructor.
     */
    public String describeQueue() {
        StringBuilder stringBuilder = new StringBuilder("{\"queuedTaskCount\":");
        stringBuilder.append(((ThreadPoolExecutor)this.next).getQueue().size());
        stringBuilder.append(",\"queueCapacity\":");
        stringBuilder.append(1);
        stringBuilder.append(",\"droppedTaskCount\":");
        Object object = this.data;
        long dropped;
        synchronized (object) {
            dropped = this.startPosition;
        }
        stringBuilder.append(dropped);
        stringBuilder.append(",\"rejectedTaskCount\":");
        stringBuilder.append(this.getEndPosition());
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Submits with newest-wins behaviour: a task already waiting is removed and counted in
     * startPosition, and the new task takes its slot. With task A running and B queued, submitting
     * C drops B and queues C. A submission after shutdown2, or one the executor still rejects,
     * only increments endPosition. The lock keeps the capacity check and the submit from
     * interleaving with other calls.
     */
    public void execute2(Runnable runnable) {
        Object object = this.data;
        synchronized (object) {
            if (!((ThreadPoolExecutor)this.next).isShutdown()) {
                // when the single-slot queue is full, the oldest pending task is dropped
                if (((ThreadPoolExecutor)this.next).getQueue().remainingCapacity() == 0 && ((ThreadPoolExecutor)this.next).getQueue().poll() != null) {
                    this.startPosition = 1L + this.startPosition;
                }
                try {
                    ((ThreadPoolExecutor)this.next).execute(runnable);
                    return;
                }
                catch (RejectedExecutionException rejectedExecutionException) {}
                this.endPosition = this.endPosition + 1L;
                return;
            }
            this.endPosition = 1L + this.endPosition;
            return;
        }
    }

    public long getEndPosition() {
        Object object = this.data;
        synchronized (object) {
            return this.endPosition;
        }
    }

    /**
     * Shuts down under the same lock as execute2, so a submission cannot pass its isShutdown check
     * and then race the shutdown.
     */
    public void shutdown2() {
        Object object = this.data;
        synchronized (object) {
            ((ThreadPoolExecutor)this.next).shutdown();
            return;
        }
    }

    /**
     * Reports a pending seek once: a target of 5000 returns -5002 and clears endPosition, so the
     * next call returns -1. The +2 offset keeps every seek result at -2 or below, distinct from -1
     * for none.
     */
    @Override
    public long read(ExtractorInput extractorInput) {
        long end = this.endPosition;
        if (end >= 0L) {
            this.endPosition = -1L;
            return -(end + 2L);
        }
        return -1L;
    }

    @Override
    public SeekMap createSeekMap() {
        Assertions.checkArgument(this.startPosition != -1L);
        return new IndexSeekMap((SendOptions)this.data, this.startPosition, 0);
    }

    @Override
    public void startSeek(long targetPosition) {
        long[] seekPoints = (long[])((EncryptedPayload)this.next).second;
        // Stores the seek point at the index that Util.floorIndex picks for the target; read
        // delivers it on its next call.
        this.endPosition = seekPoints[Util.floorIndex(seekPoints, targetPosition, true)];
    }
}
