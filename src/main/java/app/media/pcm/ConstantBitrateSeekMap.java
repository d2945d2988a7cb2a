package app.media.pcm;

import V0.H_2;

import d0.p_2;
import d0.q_2;
import d0.r_2;

import cast.extension.e0_2;

/** Seek map for PCM data with constant bitrate. */
public final class ConstantBitrateSeekMap implements q_2 {

    /** PCM format of the data. */
    private final e0_2 pcmFormat;
    private final int framesPerBlock;
    private final long dataStart;
    private final long durationUs;
    private final long blockCount;

    public ConstantBitrateSeekMap(e0_2 pcmFormat,
                                  int framesPerBlock,
                                  long pcmDataStartPosition,
                                  long pcmDataEndPosition) {
        this.pcmFormat = pcmFormat;
        this.framesPerBlock = framesPerBlock;
        this.dataStart = pcmDataStartPosition;
        // Integer division drops a trailing partial block. For example, 1003 bytes in 4-byte
        // blocks give 250 blocks.
        this.blockCount = (pcmDataEndPosition - pcmDataStartPosition) / pcmFormat.c;
        // The duration covers whole blocks only.
        this.durationUs = H_2.R(
                blockCount * framesPerBlock,
                1000000L,
                pcmFormat.b);
     }

    /** Seeking is always supported. */
    @Override
    public boolean b() {
        return true;
    }

    /** Returns the seek points around the given time. */
    @Override
    public p_2 d(long timeUs) {
        // Division rounds down, so an in-range time maps to the block that starts at or before it.
        // For example, b = 44100 and timeUs = 1000010 give 44100.
        long blockIndex = H_2.k(
                timeUs * pcmFormat.b / (1000000L * framesPerBlock), 0L,
                blockCount - 1);
        int blockSize = pcmFormat.c;
        // Seek positions are always block-aligned from the data start.
        long seekPosition = dataStart + (blockIndex * blockSize);
        long seekTimeUs = H_2.R(
                blockIndex * framesPerBlock,
                1000000L,
                pcmFormat.b);
        r_2 seekPoint = new r_2(seekTimeUs, seekPosition);
        // A second point, at the next block, is offered only when the first lies before the target
        // and is not the last block.
        if (seekTimeUs < timeUs && blockIndex != blockCount - 1) {
            long secondSeekBlockIndex = blockIndex + 1L;
            long secondSeekTimeUs = H_2.R(secondSeekBlockIndex * framesPerBlock,
                    1000000L,
                    pcmFormat.b);
            long secondSeekPosition = dataStart + (secondSeekBlockIndex * blockSize);
            return new p_2(
                    seekPoint,
                    new r_2(secondSeekTimeUs, secondSeekPosition));
        }
        return new p_2(seekPoint, seekPoint);
    }

    /** Returns the duration in microseconds. */
    @Override
    public long e() {
        return durationUs;
    }
}
