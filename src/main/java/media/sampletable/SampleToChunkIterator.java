/*
 * Walks a chunk offset box and a sample-to-chunk box in step. Each advance reads the next chunk's
 * offset and, when a new sample-to-chunk entry begins, loads that entry's samples-per-chunk value
 * into chunkIndex.
 */
package media.sampletable;

import app.castplayer.ByteHolder;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.google.android.exoplayer2.ParserException;

// Steps through the chunk offsets, reading the per-chunk sample count from the sample-to-chunk entries.
public final class SampleToChunkIterator {
    public int chunkIndex;
    public long offset;
    public int remainingSamplesPerChunk;
    public int nextSamplesPerChunkIncreaseIndex;
    public int samplesPerChunkIncreaseCount;
    public final boolean chunkOffsetsAreLongs;
    public final int samplesPerChunkCount;
    public final ByteHolder chunkOffsets;
    public final ByteHolder samplesPerChunk;

    public SampleToChunkIterator(ByteHolder samplesPerChunk, ByteHolder chunkOffsets, boolean chunkOffsetsAreLongs) throws ParserException {
        this.chunkOffsets = chunkOffsets;
        this.samplesPerChunk = samplesPerChunk;
        this.chunkOffsetsAreLongs = chunkOffsetsAreLongs;
        // Offset 12 skips the 8-byte box header and the 4-byte version and flags, so the entry
        // count is read next.
        chunkOffsets.setPosition(12);
        this.samplesPerChunkCount = chunkOffsets.readUnsignedIntToInt();
        samplesPerChunk.setPosition(12);
        this.samplesPerChunkIncreaseCount = samplesPerChunk.readUnsignedIntToInt();
        LegacyMediaUtils.checkParsable("first_chunk must be 1", samplesPerChunk.readInt() == 1);
        // Set to -1 so the first advance moves to chunk 0; remainingSamplesPerChunk starts at 0,
        // so that same call loads the first entry.
        this.nextSamplesPerChunkIncreaseIndex = -1;
    }

    public final boolean advance() {
        int index = this.nextSamplesPerChunkIncreaseIndex + 1;
        this.nextSamplesPerChunkIncreaseIndex = index;
        if(index == this.samplesPerChunkCount) {
            return false;
        } else {
            ByteHolder offsets = this.chunkOffsets;
            // Offsets are read as 64-bit values when chunkOffsetsAreLongs is set, and as 32-bit
            // values otherwise.
            this.offset = this.chunkOffsetsAreLongs ? offsets.readUnsignedLong() : offsets.readUnsignedInt();

            // At an entry boundary, chunkIndex takes that entry's samples-per-chunk value and the
            // description index is skipped. The following entry's first_chunk minus one becomes
            // the next boundary, or -1 when no entries remain. Example: entries (1,4) and (3,2)
            // give 4 for chunks 0 and 1, and 2 from chunk 2 on.
            if(this.nextSamplesPerChunkIncreaseIndex == this.remainingSamplesPerChunk) {
                ByteHolder entries = this.samplesPerChunk;
                this.chunkIndex = entries.readUnsignedIntToInt();
                entries.skipBytes(4);
                this.remainingSamplesPerChunk = --this.samplesPerChunkIncreaseCount > 0 ? entries.readUnsignedIntToInt() - 1 : -1;
            }

            return true;
        }
    }
}
