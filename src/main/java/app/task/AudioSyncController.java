package app.task;

import app.castplayer.ByteHolder;
import app.output.PacketSink;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.upstream.Allocator;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import extractor.ConnectionTarget;

import java.io.EOFException;
import java.io.IOException;

import loader.DataReader;
import loader.MemoryBlock;

/**
 * The sample queue of one track: sample bytes go to a SampleDataQueue, and each committed sample's
 * time, flags, size and start offset to the arrays here. readPosition counts the samples already
 * read since the first one still held; discardSamples drops read samples.
 */
public final class AudioSyncController implements PacketSink {
    public final SampleDataQueue sampleDataQueue;
    public final Object drmSessionManager;
    public final Object eventDispatcher;

    public int length;
    public int readPosition;
    public long[] timesUs = new long[32];
    public int[] flags = new int[32];
    public int[] sizes = new int[32];
    public long[] offsets = new long[32];
    public Format upstreamFormat;
    public Format downstreamFormat;

    public AudioSyncController(Allocator allocator, Object drmSessionManager, Object eventDispatcher) {
        this.sampleDataQueue = new SampleDataQueue(allocator);
        this.drmSessionManager = drmSessionManager;
        this.eventDispatcher = eventDispatcher;
    }

    public synchronized void setFormat(Format format) {
        upstreamFormat = format;
    }

    /** Reads up to length sample bytes from input; -1 at the end of input when allowed. */
    public int appendFrom(DataReader input, int length, boolean allowEndOfInput) throws IOException {
        SampleDataQueue queue = sampleDataQueue;
        int writable = queue.getWritableLength(length);
        BufferNode node = (BufferNode) queue.writeNode;
        MemoryBlock block = (MemoryBlock) node.data;
        int read = input.read(block.data, block.offset + (int) (queue.writePosition - node.startPosition), writable);
        if (read == -1) {
            if (allowEndOfInput) {
                return -1;
            }
            throw new EOFException();
        }
        advanceWrite(read);
        return read;
    }

    public void appendBytes(int length, ByteHolder data) {
        SampleDataQueue queue = sampleDataQueue;
        while (length > 0) {
            int writable = queue.getWritableLength(length);
            BufferNode node = (BufferNode) queue.writeNode;
            MemoryBlock block = (MemoryBlock) node.data;
            data.readBytes(block.data, block.offset + (int) (queue.writePosition - node.startPosition), writable);
            advanceWrite(writable);
            length -= writable;
        }
    }

    private void advanceWrite(int count) {
        SampleDataQueue queue = sampleDataQueue;
        queue.writePosition += count;
        if (queue.writePosition == ((BufferNode) queue.writeNode).endPosition) {
            queue.writeNode = ((BufferNode) queue.writeNode).next;
        }
    }

    /** Commits a sample whose last byte lies offset bytes before the write position. */
    public synchronized void appendMetadata(long timeUs, int sampleFlags, int size, int offset, ConnectionTarget cryptoData) {
        if (length == timesUs.length) {
            int grown = length * 2;
            timesUs = java.util.Arrays.copyOf(timesUs, grown);
            flags = java.util.Arrays.copyOf(flags, grown);
            sizes = java.util.Arrays.copyOf(sizes, grown);
            offsets = java.util.Arrays.copyOf(offsets, grown);
        }
        timesUs[length] = timeUs;
        flags[length] = sampleFlags;
        sizes[length] = size;
        offsets[length] = sampleDataQueue.writePosition - size - offset;
        length++;
    }

    /** Whether a read would hand out something: a sample, a new format, or the end. */
    public synchronized boolean hasNext(boolean loadingFinished) {
        if (readPosition < length) {
            return true;
        }
        return loadingFinished || (upstreamFormat != null && upstreamFormat != downstreamFormat);
    }

    /**
     * Readflag 2 asks for the format again, 1 reads without advancing, 4 leaves the bytes out.
     * Answers -5 (format), -4 (sample or end of stream) or -3 (nothing).
     */
    public int read(EncryptedPayload formatHolder, DecoderInputBuffer buffer, int readFlags, boolean loadingFinished) {
        long offset;
        int size;
        synchronized (this) {
            if (readPosition == length) {
                if (loadingFinished) {
                    buffer.flags = 4;
                    return -4;
                }
                if (upstreamFormat != null && upstreamFormat != downstreamFormat) {
                    downstreamFormat = upstreamFormat;
                    formatHolder.format = upstreamFormat;
                    return -5;
                }
                return -3;
            }
            if ((readFlags & 2) != 0 || downstreamFormat != upstreamFormat) {
                downstreamFormat = upstreamFormat;
                formatHolder.format = upstreamFormat;
                return -5;
            }
            buffer.timeUs = timesUs[readPosition];
            buffer.flags = flags[readPosition];
            offset = offsets[readPosition];
            size = sizes[readPosition];
            if ((readFlags & 1) == 0) {
                readPosition++;
            }
        }
        if ((readFlags & 4) == 0) {
            buffer.ensureSpaceForWrite(size);
            SampleDataQueue.readIntoBuffer((BufferNode) sampleDataQueue.readHead, offset, buffer.data, size);
        }
        return -4;
    }

    /** Drops the first count samples; the offset the data may be discarded to. */
    public synchronized long discardSamples(int count) {
        long end = offsets[count - 1] + sizes[count - 1];
        length -= count;
        System.arraycopy(timesUs, count, timesUs, 0, length);
        System.arraycopy(flags, count, flags, 0, length);
        System.arraycopy(sizes, count, sizes, 0, length);
        System.arraycopy(offsets, count, offsets, 0, length);
        readPosition -= count;
        return length == 0 ? end : offsets[0];
    }

    @Override
    public void format(Format format) {
        setFormat(format);
    }

    @Override
    public int readSampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return appendFrom(input, length, allowEndOfInput);
    }

    @Override
    public void appendSampleData(int length, ByteHolder data) {
        appendBytes(length, data);
    }

    @Override
    public void emitEvents(long timeUs, int sampleFlags, int size, int offset, ConnectionTarget cryptoData) {
        appendMetadata(timeUs, sampleFlags, size, offset, cryptoData);
    }
}
