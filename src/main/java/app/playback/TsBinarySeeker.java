/*
 * Serves two roles depending on the constructor. One is a growable ring queue of increasing
 * timestamps paired with buffers (offer, poll, clear). The other scans transport stream packets
 * for a target time (searchForTimestamp, onSeekFinished). times and buffers hold long[] and
 * Object[] in the queue role, and a TimestampAdjuster and a ByteHolder in the search role; each
 * method casts them accordingly. In search mode, head goes to ReceiverSupport.readPacketTimestamp
 * and size caps the bytes read.
 */
package app.playback;

import castplayer.ByteArrays;
import app.castplayer.ByteHolder;
import castplayer.DebugUtils;
import seeker.SearchResult;
import seeker.TimestampSearcher;
import receiver.support.ReceiverSupport;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;
import java.util.Arrays;

public final class TsBinarySeeker implements TimestampSearcher {
    public Object times;
    public Object buffers;
    public int head;
    public int size;

    public TsBinarySeeker() {
        this.times = new long[10];
        this.buffers = new Object[10];
    }

    public TsBinarySeeker(QueuedBuffer buffer, short[] buffer1) {
        this.times = buffer;
        this.buffers = buffer1;
        this.size = buffer.trackIndex;
    }

    public TsBinarySeeker(int head, TimestampAdjuster timestampAdjuster, int size) {
        this.head = head;
        this.times = timestampAdjuster;
        this.size = size;
        this.buffers = new ByteHolder();
    }

    @Override
    public void onSeekFinished() {
        byte[] buffer = ByteArrays.EMPTY;
        ((ByteHolder) this.buffers).resetData(buffer.length, buffer);
    }

    public synchronized void offer(long timeUs, Object buffer) {
        if (this.size > 0) {
            int previousTail = (this.head + this.size - 1) % ((Object[]) this.buffers).length;
            // A timestamp no later than the newest queued one empties the queue, keeping times
            // strictly increasing. E.g. with 100 and 200 queued, offering 150 leaves only 150.
            if (timeUs <= ((long[]) this.times)[previousTail]) {
                clear();
            }
        }

        ensureCapacity();
        int tail = (this.head + this.size) % ((Object[]) this.buffers).length;
        ((long[]) this.times)[tail] = timeUs;
        ((Object[]) this.buffers)[tail] = buffer;
        this.size++;
    }

    public synchronized void clear() {
        this.head = 0;
        this.size = 0;
        // Only buffer references are nulled. Old times stay in place but are overwritten before
        // size covers them again.
        Arrays.fill((Object[]) this.buffers, null);
    }

    @Override
    public SearchResult searchForTimestamp(final ExtractorInput extractorInput, final long timeUs) throws IOException {
        long start = extractorInput.c();
        // Reads at most size bytes, fewer when extractorInput.b() leaves less. Every offset in a
        // result is relative to start.
        int toRead = (int)Math.min(size, extractorInput.b() - start);
        ((ByteHolder)this.buffers).reset(toRead);
        extractorInput.R(((ByteHolder)this.buffers).data, 0, toRead);
        int limit = ((ByteHolder)this.buffers).limit;
        long lastPacketEnd = -1;
        long lastTimestampPosition = -1;
        long lastTimestamp = C.TIME_UNSET;
        long readPresentationTimestamp;
        while (((ByteHolder)this.buffers).bytesLeft() >= 188) {
            byte[] data = ((ByteHolder)this.buffers).data;
            int len = ((ByteHolder)this.buffers).position;
            int syncPosition;
            // 71 is the TS sync byte 0x47
            for (syncPosition = len; syncPosition < limit && data[syncPosition] != 71; ++syncPosition) {}
            final int packetEndPosition = syncPosition + 188;
            if (packetEndPosition > limit) {
                break;
            }
            readPresentationTimestamp = ReceiverSupport.readPacketTimestamp(((ByteHolder)this.buffers), syncPosition, head);
            if (readPresentationTimestamp != C.TIME_UNSET) {
                final long adjustedTimestamp = ((TimestampAdjuster)times).b(readPresentationTimestamp);
                // Past the target, the previous timestamped packet's position is returned. If none
                // was seen yet, this timestamp is returned with position start and third argument
                // -1.
                if (adjustedTimestamp > timeUs) {
                    if (lastTimestamp == C.TIME_UNSET) {
                        return new SearchResult(adjustedTimestamp, start, -1);
                    }
                    return new SearchResult(C.TIME_UNSET, start + lastTimestampPosition, 0);
                }
                else if (100000L + adjustedTimestamp > timeUs) {
                    return new SearchResult(C.TIME_UNSET, start + syncPosition, 0);
                }
                lastTimestampPosition = syncPosition;
                lastTimestamp = adjustedTimestamp;
            }
            ((ByteHolder)this.buffers).setPosition(packetEndPosition);
            lastPacketEnd = packetEndPosition;
        }
        // Every timestamp fell short, so the last one is returned with the end of the last whole
        // packet and -2.
        if (lastTimestamp != C.TIME_UNSET) {
            return new SearchResult(lastTimestamp, start + lastPacketEnd, -2);
        }
        return SearchResult.NOT_FOUND;
    }
    /**
     * Doubles a full ring and unrolls it so head becomes 0. E.g. length 10 with head 7 copies
     * slots 7..9 to 0..2 and 0..6 to 3..9. It takes no lock itself; offer calls it while holding
     * the lock.
     */
    public void ensureCapacity() {
        final int length = ((Object[]) this.buffers).length;
        if (this.size < length) {
            return;
        }
        final int n = length * 2;
        final long[] destination = new long[n];
        final Object[] destination2 = new Object[n];
        final int n2 = length - this.head;
        System.arraycopy(this.times, this.head, destination, 0, n2);
        System.arraycopy(this.buffers, this.head, destination2, 0, n2);
        if (this.head > 0) {
            System.arraycopy(this.times, 0, destination, n2, this.head);
            System.arraycopy(this.buffers, 0, destination2, n2, this.head);
        }
        this.times = destination;
        this.buffers = destination2;
        this.head = 0;
    }
    public synchronized Object poll() {
        return (this.size == 0) ? null : this.removeHead();
    }
    public Object removeHead() {
        DebugUtils.checkState(this.size > 0);
        final Object[] buffers = (Object[]) this.buffers;
        final Object value = buffers[this.head];
        // Nulling the slot drops the queue's reference to the polled buffer.
        buffers[this.head] = null;
        this.head = (this.head + 1) % buffers.length;
        --this.size;
        return value;
    }
}
