/*
 * Serves two roles, chosen by the int constructor. With mode 2 it is a single-buffer cue decoder:
 * dequeueInput hands out its one TextInputBuffer and queueInput takes it back. dequeueOutput then
 * unpacks the buffer's Parcel-encoded Bundle into TimedCues held in a pooled TextOutputBuffer,
 * while capacity tracks the step. Any other mode builds a keyed task queue guarded by the lock
 * object, edited by enqueue, enqueueUnique and removeByKey, and starts a daemon thread running
 * DispatchTask with this queue. lock, queue and capacity mean different things in the two roles.
 */
package app.cache.net;

import android.os.Bundle;
import android.os.Parcel;

import app.cast.timer.DispatchTask;
import app.castplayer.Assertions;
import app.media.MediaSession;
import app.runtime.control.ErrorCode;
import app.runtime.control.RequestContext;
import app.subtitle.CueParser;
import app.subtitle.CueRecord;
import app.subtitle.TextDecoder;
import app.subtitle.TextInputBuffer;
import app.subtitle.TextOutputBuffer;
import app.subtitle.TimedCues;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

/** Keyed task queue that also serves as a decoder for bundle-encoded cues. */
public final class ReceiverQueue implements TextDecoder {
    /**
     * Monitor for the task queue; in decoder mode this is the one TextInputBuffer.
     */
    public final Object lock;
    /**
     * ArrayDeque of PendingTask in task mode, pool of TextOutputBuffer in decoder mode, or an
     * ErrorCode when built by the four-argument constructor.
     */
    public final Object queue;
    // For the task queue this flag marks it as accepting work.
    public boolean released;
    /**
     * In task mode, the most pending tasks allowed; in decoder mode, the input buffer's step: 0
     * free, 1 handed out, 2 queued for decoding.
     */
    public int capacity;

    /**
     * Stores the arguments directly: identity becomes the lock, state the capacity and lifecycle
     * the released flag, and a null outcome is replaced by ErrorCode.EMPTY. Throws when identity
     * is null or state is 0.
     */
    public ReceiverQueue(RequestContext identity, int state, boolean lifecycle, ErrorCode outcome) {
        if (identity == null || state == 0) {
            throw new IllegalArgumentException("identity and outcome must not be null");
        }
        this.lock = identity;
        this.capacity = state;
        this.released = lifecycle;
        this.queue = outcome == null ? ErrorCode.EMPTY : outcome;
    }

    /**
     * Builds a holder with capacity 1, released set, and an ErrorCode for the unavailable
     * runtime.foundation capability.
     */
    public static ReceiverQueue unavailable(RequestContext foundationGraphDependency) {
        return new ReceiverQueue(foundationGraphDependency, 1, true, new ErrorCode("runtime.foundation", "unavailable", "capability is unavailable", false));
    }

    @Override
    public void setPosition(long clearFlagsToWrite) {
    }

    @Override
    public void queueInput(TextInputBuffer sample) {
        // Only the buffer returned by dequeueInput may come back, and only while it is handed out
        // (step 1); the identity check rejects any other TextInputBuffer.
        Assertions.checkState(!this.released);
        Assertions.checkState(this.capacity == 1);
        Assertions.checkArgument(this.lock == sample);
        this.capacity = 2;
    }

    @Override
    public TextOutputBuffer dequeueOutput() {
        Assertions.checkState(!this.released);
        // Nothing is produced until input is queued and a pooled output buffer remains; the pool
        // starts with two buffers, and this method only takes from it.
        if (this.capacity != 2 || ((ArrayDeque<?>) this.queue).isEmpty()) {
            return null;
        }
        TextOutputBuffer encoders = (TextOutputBuffer) ((ArrayDeque<?>) this.queue).removeFirst();
        TextInputBuffer outputDuration = (TextInputBuffer) this.lock;
        // An input carrying flag 4 yields an output with the same flag and no cues, and frees the
        // input.
        if (outputDuration.hasFlag(4)) {
            encoders.addFlag(4);
            outputDuration.clear();
            this.capacity = 0;
            return encoders;
        }
        long sampleBytes = outputDuration.timeUs;
        ByteBuffer count = outputDuration.data;
        // Unmarshalls the entire backing array, not just the part between position and limit.
        byte[] serializedBundle = count.array();
        Parcel marshalled = Parcel.obtain();
        marshalled.unmarshall(serializedBundle, 0, serializedBundle.length);
        // Rewinds the Parcel so readBundle reads the bytes just loaded from the start.
        marshalled.setDataPosition(0);
        Bundle bundle = marshalled.readBundle(Bundle.class.getClassLoader());
        // The Parcel is given back to its pool once the Bundle has been read.
        marshalled.recycle();
        // Cues are stored as a list of Bundles under key "c", and CueRecord.FROM_BUNDLE turns each
        // back into a cue.
        ArrayList<Bundle> parcelableList = bundle.getParcelableArrayList("c");
        MediaSession cueMediaSession = Assertions.fromBundleList(CueRecord.FROM_BUNDLE, parcelableList);
        TimedCues encodedCues = new TimedCues(sampleBytes, cueMediaSession);
        // The cues carry the input's timestamp, and the input is then cleared and freed (step 0)
        // so the next dequeueInput succeeds.
        encoders.setContent(outputDuration.timeUs, encodedCues, 0L);
        outputDuration.clear();
        this.capacity = 0;
        return encoders;
    }

    @Override
    public Object dequeueInput() {
        Assertions.checkState(!this.released);
        // Hands out the single input buffer only when it is free; a second call before the buffer
        // is queued and decoded returns null.
        if (this.capacity != 0) {
            return null;
        }
        this.capacity = 1;
        return (TextInputBuffer) this.lock;
    }

    @Override
    public void flush() {
        // Drops the pending input data and frees the buffer; the output pool is left untouched.
        Assertions.checkState(!this.released);
        ((TextInputBuffer) this.lock).clear();
        this.capacity = 0;
    }

    @Override
    public void release() {
        this.released = true;
    }

    /**
     * True while an input is queued and waiting for dequeueOutput.
     */
    public boolean isBusy() {
        return this.capacity == 2;
    }

    @SuppressWarnings("unchecked")
    public int enqueue(String key, RuntimeTask task) {
        synchronized (this.lock) {
            if (!this.released)
                return 3;
            if (((ArrayDeque<?>) this.queue).size() >= this.capacity)
                return 2;
            ((ArrayDeque<PendingTask>) this.queue).addLast(new PendingTask(key == null ? "" : key, task));
            this.lock.notifyAll();
            return 1;
        }
    }

    @SuppressWarnings("unchecked")
    public int enqueueUnique(String key, ReceiverTask task) {
        String replaceKey = key == null ? "" : key;
        synchronized (this.lock) {
            if (!this.released) return 3;
            ArrayDeque<PendingTask> tasks = (ArrayDeque<PendingTask>) this.queue;
            Iterator<PendingTask> duplicateCheck = tasks.iterator();
            while (duplicateCheck.hasNext()) {
                // The task with the same key is removed and the new one is appended at the tail;
                // the capacity check is skipped because the size does not change, and only the
                // first match is replaced.
                if (replaceKey.equals(duplicateCheck.next().key)) {
                    duplicateCheck.remove();
                    tasks.addLast(new PendingTask(replaceKey, task));
                    this.lock.notifyAll();
                    return 1;
                }
            }
            if (tasks.size() >= this.capacity) return 2;
            tasks.addLast(new PendingTask(replaceKey, task));
            this.lock.notifyAll();
            return 1;
        }
    }

    @SuppressWarnings("unchecked")
    public void removeByKey(String key) {
        String cleanKey = key == null ? "" : key;
        synchronized (this.lock) {
            Iterator<PendingTask> iterator = ((ArrayDeque<PendingTask>) this.queue).iterator();
            while (iterator.hasNext()) {
                if (cleanKey.equals(iterator.next().key)) iterator.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public ReceiverQueue(int mode) {
        switch (mode) {
            case 2:
                new CueParser();
                this.lock = new TextInputBuffer();
                this.queue = new ArrayDeque<TextOutputBuffer>();
                // Pre-fills the output pool with two buffers owned by this decoder.
                for (int index = 0; index < 2; index++) {
                    ((ArrayDeque<TextOutputBuffer>) this.queue).addFirst(new TextOutputBuffer(this, 0));
                }
                this.capacity = 0;
                return;
            default:
                this.lock = new Object();
                this.queue = new ArrayDeque<PendingTask>();
                // Task mode starts out accepting work, with room for one pending task.
                this.released = true;
                this.capacity = Math.max(1, 1);
                // lock, queue, released and capacity are all set before start(), so the new thread
                // sees them; as a daemon it does not keep the JVM alive.
                Thread thread = new Thread(new DispatchTask(3, this), "cast-runtime-lifecycle");
                thread.setDaemon(true);
                thread.start();
                return;
        }
    }

}
