package com.pelvilia.receiver.airplay;

import app.cast.dispatch.BackoffState;
import app.cache.media.CodecFactory;
import app.playback.PendingFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reorder window of 64 slots addressed by 16-bit frame index. Filled slots hold PCM
 * buffers; the buffered depth is counted in four-byte units.
 */
public final class ReorderBuffer {

    static final int SLOT_COUNT = 64;

    public final long streamId;
    public final int bufferSize;
    public final CodecFactory[] slots = new CodecFactory[SLOT_COUNT];
    // Cleared on every reset.
    public final AtomicReference pendingFrame = new AtomicReference();
    public volatile long epoch = 1L;
    // Index of the oldest live slot, or -1 when the window is empty.
    public int head = -1;
    // Index of the newest live slot (inclusive). Meaningless when head < 0.
    public int tail = -1;
    // First insertions into the live window only (re-inserts of an existing frame are no-ops).
    public long insertions;
    // Buffered depth of the filled slots, in four-byte units.
    public volatile long bufferedSamples;

    public ReorderBuffer(long streamId, long clockIdentifier, int bufferSize) {
        this.streamId = streamId;
        this.bufferSize = bufferSize;
        this.baseTime = clockIdentifier;
        for (int i = 0; i < SLOT_COUNT; i++) slots[i] = new CodecFactory(2);
    }

    public long baseTime;

    /**
     * Claims the slot for {@code frameIndex}. The first call seeds the window. Frames
     * behind {@code head} and frames whose slot already holds the same index return null.
     * A jump of 64 or more past {@code head} reseats the window at the new frame.
     */
    public BackoffState claimSlot(int frameIndex) {
        // Frame indices wrap at 16 bits, and the short casts below order them across the wrap.
        // Example: head 65530 and index 3 give a delta of 9.
        int index = frameIndex & 0xFFFF;
        if (head < 0) {
            head = index;
            // Setting tail one before head marks an empty window, because the span (tail - head) +
            // 1 is then 0.
            tail = (head - 1) & 0xFFFF;
        }
        // The delta lies in -32768..32767, so a frame more than 32767 ahead reads as behind and is
        // rejected.
        short delta = (short) (index - head);
        if (delta < 0) return null; // behind the window: reject
        if (delta >= SLOT_COUNT) {
            // Forward jump past the window: reseat at the new frame and drop the old window.
            reset(index, true);
        }
        // The slot is frameIndex & 63, so frames 64 apart share a slot; retryCount on the occupant
        // tells them apart.
        CodecFactory slot = slots[frameIndex & 63];
        BackoffState occupant = (BackoffState) slot.providerOne;
        if (occupant != null && occupant.retryCount == index) {
            // Already claimed for this frame.
            return null;
        }
        slot.providerOne = null;
        slot.secondary = null;
        slot.enabled = false;
        long currentEpoch = epoch;
        insertions += 1;
        // The claim records the current epoch, so fillSlot ignores it if reset runs first.
        BackoffState state = new BackoffState(currentEpoch, index);
        slot.providerOne = state;
        // Extend tail when the frame lies past the current newest slot.
        if ((short) (index - tail) > 0) tail = index;
        return state;
    }

    public void fillSlot(BackoffState state, ByteBuffer pcm) {
        // Only a claim from the current epoch that still owns its slot may store its buffer.
        if (state.nextRetryTimeUs == epoch
            && slots[state.retryCount & 63].providerOne == state) {
            CodecFactory slot = slots[state.retryCount & 63];
            // The old buffer's depth is removed before the new one is added, so each slot counts
            // once. Example: a 4096-byte buffer counts 1024.
            if (slot.secondary != null) {
                bufferedSamples -= ((ByteBuffer) slot.secondary).remaining() / 4;
            }
            slot.secondary = pcm;
            bufferedSamples += pcm.remaining() / 4;
        } else {
            pcm.remaining(); // stale claim: nothing to store
        }
    }

    /**
     * Marks the leading run of unclaimed, not yet collected slots starting at {@code head}
     * as collected and describes it. Returns null when the window is empty or the first
     * slot is claimed or already collected.
     */
    public PendingFrame collectRange() {
        if (head < 0) return null;
        // The span comes from the 16-bit difference. Head 10 with tail 9 gives 0, so an empty
        // window collects nothing.
        int span = (short) (tail - head) + 1;
        int end = 0;
        while (end < span) {
            CodecFactory slot = slots[((head + end) & 0xFFFF) & 63];
            if ((BackoffState) slot.providerOne != null || slot.enabled) break;
            end++;
        }
        if (end == 0) return null;
        for (int i = 0; i < end; i++) {
            slots[((head + i) & 0xFFFF) & 63].enabled = true; // don't collect the same slot again
        }
        // Only describes the run; head is not advanced here, and only poll moves it.
        return new PendingFrame(streamId, baseTime, head, end);
    }

    public void reset(int resumeFrameIndex, boolean flushSeedWindow) {
        // Drops every slot, advances the epoch so earlier claims become stale, and reseats
        // head at the resume index (or empties the window for a negative index).
        bufferedSamples = 0;
        // Bumping the epoch makes every outstanding BackoffState stale, so late fillSlot calls
        // store nothing.
        epoch += 1;
        pendingFrame.set(null);
        for (CodecFactory slot : slots) {
            slot.providerOne = null;
            slot.secondary = null;
            slot.enabled = false;
        }
        head = resumeFrameIndex < 0 ? -1 : (resumeFrameIndex & 0xFFFF);
        tail = head < 0 ? -1 : (head - 1) & 0xFFFF;
    }

    /** Drops every slot and returns the buffered depth discarded. */
    public long drain() {
        // The epoch is unchanged here, but older claims are still rejected because their slot no
        // longer holds them.
        long dropped = 0;
        for (CodecFactory slot : slots) {
            ByteBuffer pcm = (ByteBuffer) slot.secondary;
            if (pcm != null) dropped += pcm.remaining() / 4;
            slot.providerOne = null;
            slot.secondary = null;
            slot.enabled = false;
        }
        bufferedSamples = 0;
        head = -1;
        tail = -1;
        return dropped;
    }

    public ByteBuffer poll() {
        // The window is empty when head is negative or tail sits one behind head.
        if (head < 0 || (short) (tail - head) < 0) return null;
        ByteBuffer out;
        CodecFactory slot = slots[head & 63];
        if ((BackoffState) slot.providerOne != null) {
            out = (ByteBuffer) slot.secondary;
            // A claimed head slot without a buffer yet blocks output until fillSlot stores it.
            if (out == null) return null;
            bufferedSamples -= out.remaining() / 4;
        } else {
            // An unclaimed head slot is only skipped once the window spans all slots;
            // it is replaced by a fresh zeroed buffer.
            if ((short) (tail - head) + 1 < SLOT_COUNT) return null;
            // allocateDirect returns zero-filled memory, so a missing frame of bufferSize 4096
            // plays as 4096 zero bytes.
            out = ByteBuffer.allocateDirect(bufferSize);
        }
        slot.providerOne = null;
        slot.secondary = null;
        slot.enabled = false;
        // Head wraps at 16 bits like the frame index.
        head = (head + 1) & 0xFFFF;
        return out;
    }

}
