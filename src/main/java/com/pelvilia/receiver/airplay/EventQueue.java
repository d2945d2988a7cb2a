/*
 * Keeps a bounded FIFO of event buffers, each a 32-byte header (int type at 0, long id at 4, long
 * media time at 12, int at 24) followed by payload. Producers call offer, which copies the event,
 * updates the stream state from types 19, 2, 14 and 16, and then checks count and byte limits. A
 * consumer owns at most one entry at a time as currentOutput, from take until releaseOutput or
 * returnOutput. bufferedBytes counts the queued entries plus the owned one. recomputeSequence
 * keeps ordered and referenceId telling whether all queued entries are media of a single id.
 */
package com.pelvilia.receiver.airplay;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Iterator;

public final class EventQueue {
    private static final int MAX_EVENTS = 128;
    private static final int MAX_SYNC_EVENTS = 32;
    private static final int MAX_SYNC_BYTES = 512 * 1024;
    /**
     * 8 MiB plus one header is the largest single event and the byte budget for bufferedBytes;
     * offer raises the budget by 64 KiB while hasFlag is set.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024 + 32;
    private static final int HEADER_BYTES = 32;
    public final ArrayDeque<QueueEntry> events = new ArrayDeque<>();
    /**
     * The owned entry's bytes stay counted in bufferedBytes until releaseOutput, or returnOutput
     * on a closed queue, subtracts them.
     */
    public QueueEntry currentOutput;
    public int bufferedBytes;
    /**
     * streamId and streamTime come from the latest type 2, 14 or 16 event; type 19 also sets the
     * id. Class 2 entries are tagged with streamTime when queued.
     */
    public long streamId;
    public long streamTime;
    /**
     * Set by a type 19 event with 1 at offset 24 and cleared when a type 19 event switches the id;
     * it enables the stricter media limits in offer and the in-sequence paths of take.
     */
    public boolean hasFlag;
    public long referenceId;
    public boolean paused;
    public boolean closed;
    public boolean ordered = true;
    /**
     * offer accepts but does not store a class 2 event while these equal streamId and streamTime.
     */
    public long syncStreamId;
    public long syncTime;

    /** Returns the lateness threshold in nanoseconds for an event of the given type. */
    public static long computeDeadline(int type, long time, long mediaTime, long now) {
        // Types 4 and 17 use the later of the two times. Example: type 4, time 100, mediaTime 200,
        // now 150 gives reference 200 and 3 s; type 3 with the same values gives reference 100 and
        // 0.5 s.
        long referenceTime =
                type == 4 || type == 17
                        ? Math.max(time, mediaTime) : time;
        return now < referenceTime
                ? 3000000000L : 500000000L;
    }

    /** Maps a task type to its coarse queue class: 1 or 2 for media types, 0 for others. */
    public static int kindOf(int type) {
        // Class 0 entries end a sequence in recomputeSequence, discardFrom and the scan in take.
        return type == 3 ? 1
                : type != 4 && type != 17
                ? 0 : 2;
    }

    /**
     * The newest media time (long at 12) among the audio events (class 2) of the stream, queued or
     * held as output; -1 when there is none.
     */
    public synchronized long latestPtsUs(long stream) {
        long latest = -1L;
        if (currentOutput != null && kindOf(currentOutput.buffer.getInt(0)) == 2
                && currentOutput.buffer.getLong(4) == stream) {
            latest = currentOutput.buffer.getLong(12);
        }
        for (QueueEntry entry : events) {
            if (kindOf(entry.buffer.getInt(0)) == 2 && entry.buffer.getLong(4) == stream) {
                latest = Math.max(latest, entry.buffer.getLong(12));
            }
        }
        return latest;
    }

    /** Sets the paused flag. */
    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Reports whether another class 2 event of this size would exceed the count or byte limit of the current stream time. */
    public boolean exceedsSyncLimit(int size) {
        int count = 0;
        int bytes = 0;
        if (currentOutput != null
                && kindOf(currentOutput.buffer.getInt(0)) == 2
                && currentOutput.reference == streamTime) {
            count++;
            bytes += currentOutput.buffer.limit();
        }
        for (QueueEntry entry : events) {
            if (kindOf(entry.buffer.getInt(0)) == 2
                    && entry.reference == streamTime) {
                count++;
                bytes += entry.buffer.limit();
            }
        }
        return count >= MAX_SYNC_EVENTS || bytes + size > MAX_SYNC_BYTES;
    }

    /** Reports whether the queue is paused, owns an output event or has queued events. */
    public synchronized boolean hasPending() {
        return paused || currentOutput != null || !events.isEmpty();
    }

    /** Marks the queue closed and clears the queued events. */
    public synchronized void close() {
        closed = true;
        clear();
    }

    /** Releases ownership of the current output event. */
    public synchronized void releaseOutput(QueueEntry entry) {
        if (entry != currentOutput) {
            throw new IllegalStateException("wrong output event");
        }
        bufferedBytes -= entry.buffer.limit();
        currentOutput = null;
        notifyOutput();
    }

    /** Clears all queued events. */
    public synchronized void clear() {
        // Only queued entries are subtracted; the owned entry's bytes are settled by releaseOutput
        // or returnOutput.
        for (QueueEntry entry : events) {
            bufferedBytes -= entry.buffer.limit();
        }
        events.clear();
        recomputeSequence();
        notifyOutput();
    }

    /** Reports whether events are queued. */
    public synchronized boolean hasQueued() {
        return !events.isEmpty();
    }

    /** Finds a contiguous start anchor for the requested continuation epoch. */
    public synchronized long findStartTime(long minimumEpoch) {
        if (closed) {
            return -1L;
        }
        // Walks the owned entry, then the queue in order, while entries carry minimumEpoch as id
        // and have type 3, 4, 17 or 12, keeping the media time of the last type 4 or 17. Example:
        // [4 id 5 time 10, 3 id 5, 17 id 5 time 20, 4 id 6] with 5 returns 20. A non-matching
        // owned entry returns -1.
        long epoch = -1L;
        if (currentOutput != null) {
            int type = currentOutput.buffer.getInt(0);
            if (currentOutput.buffer.getLong(4) != minimumEpoch || type != 3
                    && type != 4 && type != 17
                    && type != 12) {
                return -1L;
            }
            if (type == 4 || type == 17) {
                epoch = currentOutput.buffer.getLong(12);
            }
        }
        for (QueueEntry entry : events) {
            int type = entry.buffer.getInt(0);
            if (entry.buffer.getLong(4) != minimumEpoch || type != 3
                    && type != 4 && type != 17
                    && type != 12) {
                return epoch;
            }
            if (type == 4 || type == 17) {
                epoch = entry.buffer.getLong(12);
            }
        }
        return epoch;
    }

    /** Returns the bytes of the current and queued media events. */
    public int bufferedAudioBytes() {
        int bytes = currentOutput != null && kindOf(currentOutput.buffer.getInt(0)) != 0
                ? currentOutput.buffer.limit() : 0;
        for (QueueEntry entry : events) {
            if (kindOf(entry.buffer.getInt(0)) != 0) {
                bytes += entry.buffer.limit();
            }
        }
        return bytes;
    }

    /** Copies the event and appends it if the queue limits allow. */
    public boolean offer(ByteBuffer source, long deadline, boolean preemptMedia) {
        // The buffer's limit is taken as the event size, and the copy starts at index 0 whatever
        // the position.
        int size = source.limit();
        synchronized (this) {
            if (closed) {
                return false;
            }
            if (preemptMedia && source.getInt(0) == 12) {
                discardFrom(source.getLong(4));
            }
            if (closed) {
                return false;
            }
            if (source.getInt(0) == 19) {
                // A new id restarts the media time and the flag; for the same id the flag
                // accumulates over type 19 events.
                if (streamId != source.getLong(4)) {
                    streamTime = 0L;
                    hasFlag = false;
                }
                streamId = source.getLong(4);
                hasFlag |= source.getInt(24) == 1;
            }
            if (closed) {
                return false;
            }
            if (source.getInt(0) == 2
                    || source.getInt(0) == 14
                    || source.getInt(0) == 16) {
                streamId = source.getLong(4);
                streamTime = source.getLong(12);
                // With the flag set, a new nonzero time drops queued class 2 entries of this id
                // that carry another time.
                if (hasFlag && streamTime != 0L) {
                    discardStale(streamId, streamTime);
                }
            }
            boolean synchronizedStream =
                    hasFlag && kindOf(source.getInt(0)) != 0;
            if (!closed && hasFlag && kindOf(source.getInt(0)) == 2
                    && syncStreamId == streamId && syncTime == streamTime) {
                return true;
            }
            // A rejection leaves the queue unchanged, but the stream state updated above stays.
            if (closed || size > MAX_BYTES) {
                return false;
            }
            if (hasFlag && kindOf(source.getInt(0)) == 2
                    && exceedsSyncLimit(size)) {
                return false;
            }
            int occupied = events.size() + (currentOutput == null ? 0 : 1);
            // Flagged media allows 112 entries instead of 128, and its bytes must also fit
            // MAX_BYTES counted over media entries alone. Example: with 8 MiB buffered, a 64-byte
            // class 0 event fails without the flag (32 bytes left) and passes with it (65568
            // left).
            if (occupied >= (synchronizedStream ? MAX_EVENTS - 16 : MAX_EVENTS)
                    || size > (hasFlag ? MAX_BYTES + 65536 : MAX_BYTES) - bufferedBytes
                    || synchronizedStream
                    && size > MAX_BYTES - bufferedAudioBytes()) {
                return false;
            }
        }
        // The copy is made outside the lock so a large event does not hold up the consumer. The
        // duplicate leaves the caller's position and limit untouched.
        ByteBuffer copy = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer duplicate = source.duplicate();
        ((Buffer) duplicate).position(0);
        // After the flip, limit equals size, and position then skips the header for payload
        // readers; header fields are always read by absolute index.
        copy.put(duplicate);
        ((Buffer) copy).flip();
        ((Buffer) copy).position(HEADER_BYTES);
        // State may have changed while unlocked, so closed and the general limits are checked
        // again.
        synchronized (this) {
            if (closed) {
                return false;
            }
            int occupied = events.size() + (currentOutput == null ? 0 : 1);
            if (occupied >= MAX_EVENTS
                    || size > (hasFlag ? MAX_BYTES + 65536 : MAX_BYTES) - bufferedBytes) {
                return false;
            }
            boolean wasEmpty = events.isEmpty();
            // The tag is what exceedsSyncLimit and discardStale compare against streamTime;
            // non-class-2 entries get 0.
            QueueEntry entry = new QueueEntry(deadline,
                    kindOf(copy.getInt(0)) == 2 ? streamTime : 0L, copy);
            events.addLast(entry);
            bufferedBytes += size;
            // A first entry defines the sequence on its own; any later entry can only break it, by
            // being class 0 or carrying another id.
            if (wasEmpty) {
                recomputeSequence();
            } else if (ordered && (kindOf(copy.getInt(0)) == 0
                    || copy.getLong(4) != referenceId)) {
                ordered = false;
            }
            notifyOutput();
            return true;
        }
    }

    /** Reads the type of the current output event while the queue is open; the value is not used. */
    public void notifyOutput() {
        if (!closed && currentOutput != null) {
            currentOutput.buffer.getInt(0);
        }
    }

    /** Recomputes whether the queue forms one contiguous synchronized sequence. */
    public void recomputeSequence() {
        // An id of 0 is indistinguishable from no id yet, so a change is detected only after a
        // nonzero id has been seen.
        referenceId = 0L;
        ordered = true;
        for (QueueEntry entry : events) {
            int type = entry.buffer.getInt(0);
            long sequenceId = entry.buffer.getLong(4);
            if (kindOf(type) == 0 || referenceId != 0L && sequenceId != referenceId) {
                ordered = false;
                return;
            }
            referenceId = sequenceId;
        }
    }

    /** Recomputes the sequence state after an event was taken, when needed. */
    public void prepareNext(QueueEntry entry, boolean wake) {
        if (kindOf(entry.buffer.getInt(0)) == 0) {
            recomputeSequence();
            return;
        }
        ByteBuffer current = entry.buffer;
        if (current.getInt(0) == 3) {
            current.getLong(4);
        }
        QueueEntry nextEntry = events.peekFirst();
        // When wake is set, a next head that is class 0 or carries another id rebuilds the state.
        // An empty queue always resets it to ordered with no id.
        if (nextEntry == null || wake && (kindOf(nextEntry.buffer.getInt(0)) == 0
                || nextEntry.buffer.getLong(4) != referenceId)) {
            recomputeSequence();
        }
    }

    /** Discards queued class 2 events of the stream whose media time differs from the given one. */
    public void discardStale(long stream, long epoch) {
        Iterator<QueueEntry> iterator = events.iterator();
        while (iterator.hasNext()) {
            QueueEntry entry = iterator.next();
            if (kindOf(entry.buffer.getInt(0)) == 2
                    && entry.buffer.getLong(4) == stream && entry.reference != epoch) {
                bufferedBytes -= entry.buffer.limit();
                iterator.remove();
            }
        }
        recomputeSequence();
        notifyOutput();
    }

    /** Removes type 3 events from the newest media suffix of the given stream. */
    public void discardFrom(long stream) {
        // Scans from the newest entry back and stops at the first class 0 entry or one with
        // another id, so only the trailing media run of that id is touched. Example: [class 0, 4,
        // 3, 17, 3], all with the id, loses both type 3 entries.
        Iterator<QueueEntry> iterator = events.descendingIterator();
        while (iterator.hasNext()) {
            QueueEntry entry = iterator.next();
            int type = entry.buffer.getInt(0);
            if (entry.buffer.getLong(4) != stream || kindOf(type) == 0) {
                break;
            }
            if (type == 3) {
                iterator.remove();
                bufferedBytes -= entry.buffer.limit();
            }
        }
        recomputeSequence();
        notifyOutput();
    }

    /** Returns unprocessed output ownership to the queue. */
    public synchronized void returnOutput(QueueEntry entry) {
        if (entry != currentOutput) {
            throw new IllegalStateException("wrong output event");
        }
        currentOutput = null;
        if (closed) {
            bufferedBytes -= entry.buffer.limit();
            return;
        }
        // The entry goes back at the head. The sequence state is kept only when it and the old
        // head are both media and the entry carries referenceId; otherwise it is rebuilt.
        QueueEntry previous = events.peekFirst();
        events.addFirst(entry);
        if (previous != null && kindOf(entry.buffer.getInt(0)) != 0
                && kindOf(previous.buffer.getInt(0)) != 0
                && entry.buffer.getLong(4) == referenceId) {
            entry.buffer.getInt(0);
        } else {
            recomputeSequence();
        }
        notifyOutput();
    }

    /** Takes the next event for output, preferring one of the first event's sequence. */
    public synchronized QueueEntry take(int status, boolean preRelease) {
        if (currentOutput != null) {
            throw new IllegalStateException("output already owns an event");
        }
        QueueEntry first = events.peekFirst();
        // The status is a task type, and its class is the class to look past. With the flag set,
        // statuses 2, 14, 16, 10 and 15 look past class 2.
        int waitingKind = kindOf(status);
        boolean insideSequence = hasFlag
                && (status == 2 || status == 14
                || status == 16 || status == 10
                || status == 15);
        if (insideSequence) {
            waitingKind = 2;
        }
        // The scan runs only when the head is of the waited class, or, inside a sequence, has the
        // status's own type; it covers the run of entries sharing the head's id.
        if (first != null && waitingKind != 0
                && (kindOf(first.buffer.getInt(0)) == waitingKind)
                || insideSequence && first != null && first.buffer.getInt(0) == status) {
            long sequenceId = first.buffer.getLong(4);
            Iterator<QueueEntry> iterator = events.iterator();
            while (iterator.hasNext()) {
                QueueEntry entry = iterator.next();
                int type = entry.buffer.getInt(0);
                int kind = kindOf(type);
                if (entry.buffer.getLong(4) != sequenceId) {
                    break;
                }
                // When class 2 is awaited, these control entries are taken ahead of the media
                // entries before them: type 21 always; 20, flagged 19 and 12 inside a sequence; 1
                // or 11 with preRelease or inside a sequence.
                if (waitingKind == 2 && (type == 21
                        || insideSequence && type == 20
                        || insideSequence && type == 19 && entry.buffer.getInt(24) == 1
                        || (preRelease || insideSequence) && (type == 1
                        || type == 11
                        || insideSequence && type == 12))) {
                    iterator.remove();
                    currentOutput = entry;
                    prepareNext(entry, false);
                    notifyOutput();
                    return entry;
                }
                if (kind == 0 && (!insideSequence || entry != first)) {
                    break;
                }
                // An event of the other media class ends the scan and is taken.
                if (kind != 0 && kind != waitingKind) {
                    iterator.remove();
                    currentOutput = entry;
                    prepareNext(entry, false);
                    notifyOutput();
                    return entry;
                }
            }
        }
        // With no out-of-order pick, the head is taken. Example: status 4 with [4, 4, 3] of one id
        // takes the 3; with [4, 4] alone it takes the first 4.
        currentOutput = events.pollFirst();
        if (currentOutput != null) {
            prepareNext(currentOutput, true);
        }
        notifyOutput();
        return currentOutput;
    }
}
