/*
 * Immutable record of a chunk's index and its start and end times in microseconds.
 */
package app.cast.dispatch;

public final class ChunkInfo {

    public final int index;
    public final long startTimeUs;
    public final long endTimeUs;

    public ChunkInfo(long startTimeUs, long endTimeUs, int index) {
        this.index = index;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }
}
