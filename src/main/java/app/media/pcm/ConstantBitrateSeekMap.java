package app.media.pcm;

import app.castplayer.Util;
import app.extraction.SeekMap;
import app.extraction.SeekPoint;
import app.extraction.SeekPoints;

import exec.PayloadPacket;

/** Seek map for PCM data with constant bitrate. */
public final class ConstantBitrateSeekMap implements SeekMap {

    /** PCM format of the data. */
    private final PayloadPacket pcmFormat;
    private final int framesPerBlock;
    private final long dataStart;
    private final long durationUs;
    private final long blockCount;

    public ConstantBitrateSeekMap(PayloadPacket pcmFormat,
                                  int framesPerBlock,
                                  long pcmDataStartPosition,
                                  long pcmDataEndPosition) {
        this.pcmFormat = pcmFormat;
        this.framesPerBlock = framesPerBlock;
        this.dataStart = pcmDataStartPosition;
        // Integer division drops a trailing partial block. For example, 1003 bytes in 4-byte
        // blocks give 250 blocks.
        this.blockCount = (pcmDataEndPosition - pcmDataStartPosition) / pcmFormat.blockAlign;
        // The duration covers whole blocks only.
        this.durationUs = Util.scaleLargeTimestamp(
                blockCount * framesPerBlock,
                1000000L,
                pcmFormat.sampleRate);
     }

    /** Seeking is always supported. */
    @Override
    public boolean isSeekable() {
        return true;
    }

    /** Returns the seek points around the given time. */
    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        // Division rounds down, so an in-range time maps to the block that starts at or before it.
        // For example, sampleRate = 44100 and timeUs = 1000010 give 44100.
        long blockIndex = Util.clamp(
                timeUs * pcmFormat.sampleRate / (1000000L * framesPerBlock), 0L,
                blockCount - 1);
        int blockSize = pcmFormat.blockAlign;
        // Seek positions are always block-aligned from the data start.
        long seekPosition = dataStart + (blockIndex * blockSize);
        long seekTimeUs = Util.scaleLargeTimestamp(
                blockIndex * framesPerBlock,
                1000000L,
                pcmFormat.sampleRate);
        SeekPoint seekPoint = new SeekPoint(seekTimeUs, seekPosition);
        // A second point, at the next block, is offered only when the first lies before the target
        // and is not the last block.
        if (seekTimeUs < timeUs && blockIndex != blockCount - 1) {
            long secondSeekBlockIndex = blockIndex + 1L;
            long secondSeekTimeUs = Util.scaleLargeTimestamp(secondSeekBlockIndex * framesPerBlock,
                    1000000L,
                    pcmFormat.sampleRate);
            long secondSeekPosition = dataStart + (secondSeekBlockIndex * blockSize);
            return new SeekPoints(
                    seekPoint,
                    new SeekPoint(secondSeekTimeUs, secondSeekPosition));
        }
        return new SeekPoints(seekPoint, seekPoint);
    }

    /** Returns the duration in microseconds. */
    @Override
    public long getDurationUs() {
        return durationUs;
    }
}
