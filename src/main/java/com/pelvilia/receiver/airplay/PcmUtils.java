/*
 * Static PCM helpers: a gap-fill frame count, a table of statistic names with a list of positions,
 * and a little-endian sample reader.
 */
package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;

public abstract class PcmUtils {
    // Frames still missing from the ring to cover the time up to nowNs - 80_000,
    // capped at the ring's capacity.
    public static int computeFillCount(int ringFrames, int ringCapacity, int sampleRate,
                                       long lastCompleteNs, long nowNs) {
        // The offset is rounded up to whole frames. At 48,000 Hz with 500 frames queued and now −
        // lastCompleteNs = 100,000, the offset is 20,000, which gives 960 frames and a result of
        // 460. An offset covering the ring's full duration returns its free space.
        long targetOffset = nowNs - 80_000L
                - lastCompleteNs;
        if (targetOffset <= 0) return 0;
        if (targetOffset >= ringCapacity * 1_000_000L / sampleRate) {
            return ringCapacity - ringFrames;
        }
        int targetFrames = (int)((targetOffset * sampleRate + 999_999) / 1_000_000);
        return Math.max(0, targetFrames - ringFrames);
    }

    /**
     * Holds 45 names, at indices 0 to 44.
     */
    public static final String[] STAT_NAMES = {
            "generation", "streamSerial", "controlSerial",
            "sampleRate", "samplesPerFrame", "quantumBytes", "capturedAtNs",
            "writtenFrames", "droppedFrames", "submitted", "completedQuanta",
            "underflowQuanta", "fillErrors", "fillRemaining", "decodeErrors",
            "concealedQuanta", "shortWrites", "negativeWrites", "writeExceptions",
            "deviceMinimumBytes", "deviceCapacityBytes", "writerHeldBytes", "pcmBytes",
            "seqDuplicate", "seqOld", "seqOverflow", "concealedFrames",
            "seqRetiredReadyFrames", "truncateFrames", "cadenceFrames",
            "storeStoppedFrames", "clearedFrames", "writeTailFrames",
            "requestClippedFrames", "failedHeldFrames", "lastFillStatus",
            "lastDecodeStatus", "seqFlushReadyFrames", "seqOverflowReadyFrames",
            "seqStaleCompleteFrames", "lastNativeStage",
            "fatalDecodeCalls", "invalidDecodeCalls", "seqReadyPcmFrames",
            "decodedContentQuanta"};
    /**
     * Holds thirty ascending values, each from 7 to 44, so every one falls inside STAT_NAMES.
     */
    public static final int[] STAT_IDS = {7, 8, 9, 10, 11, 12, 13, 14, 15,
            16, 17, 18, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 37, 38, 39, 41, 42, 44};

    /**
     * Reads at an absolute index without moving the position. The high byte keeps its sign, so the
     * bytes 0xFE, 0xFF give -2.
     */
    public static short readShort(ByteBuffer buffer, int index) {
        return (short)((buffer.get(index) & 0xFF) | (buffer.get(index + 1) << 8));
    }
}
