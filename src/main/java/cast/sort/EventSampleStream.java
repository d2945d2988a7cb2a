/*
 * Serves the events of an EventStream as samples, with chunkIndex as the read cursor into
 * chunkTimesUs. readData sends the format first and then one encoded event per call.
 * updateChunkSource swaps in a new stream and moves the cursor to a pending seek or back to the
 * last event handed out. skipData only ever moves the cursor forward.
 */
package cast.sort;

import app.castplayer.Util;
import app.task.SampleSource;
import app.update.BitMatrix;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import dash.EventStream;
import event.EventMessage;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

public final class EventSampleStream implements SampleSource {

    public final Format format;

    public EventStream chunkSource;
    public long[] chunkTimesUs;
    public boolean finished;
    public int chunkIndex;

    public long seekPositionUs;
    public boolean formatSent;
    public final BitMatrix sampleCache;

    public EventSampleStream(EventStream chunkSource, Format format, boolean finished) {
        this.format = format;
        this.chunkSource = chunkSource;
        this.sampleCache = new BitMatrix(16, false);
        // seekPositionUs is unset and chunkIndex is 0 here, so the update call below keeps the
        // cursor at 0.
        this.seekPositionUs = C.TIME_UNSET;
        this.chunkTimesUs = chunkSource.chunkTimesUs;
        updateChunkSource(chunkSource, finished);
    }

    public final void updateChunkSource(EventStream chunkSource, boolean finished) {
        int oldIndex = chunkIndex;
        // The time of the last event handed out is taken from the old array before it is replaced.
        long previousTimeUs = oldIndex == 0 ? C.TIME_UNSET : chunkTimesUs[oldIndex - 1];
        this.finished = finished;
        this.chunkSource = chunkSource;
        long[] times = chunkSource.chunkTimesUs;
        this.chunkTimesUs = times;
        long seek = seekPositionUs;
        // A pending seek moves the cursor to the index Util.binarySearch gives for that time. The
        // seek stays pending only when the stream is finished and that index equals the array
        // length.
        if (seek != C.TIME_UNSET) {
            int search = Util.binarySearch(times, seek, true);
            chunkIndex = search;
            seekPositionUs = this.finished && search == chunkTimesUs.length ? seek : C.TIME_UNSET;
        } else if (previousTimeUs != C.TIME_UNSET) {
            chunkIndex = Util.binarySearch(times, previousTimeUs, false);
        }
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void maybeThrowError() {
    }

    @Override
    public final int skipData(long positionUs) {
        // Taking the maximum keeps the cursor from moving backward. For example, with chunkIndex 2
        // and a search result of 5, it skips 3, while a result below 2 skips 0.
        int max = Math.max(chunkIndex, Util.binarySearch(chunkTimesUs, positionUs, true));
        int skipped = max - chunkIndex;
        chunkIndex = max;
        return skipped;
    }

    @Override
    public final int readData(EncryptedPayload formatHolder, DecoderInputBuffer buffer, int readFlags) {
        int index = chunkIndex;
        // At the end of the times array, an unfinished stream returns -4 with flags 4, and a
        // finished one returns -3 once the format has gone out.
        boolean endOfStream = index == chunkTimesUs.length;
        if (endOfStream && !finished) {
            buffer.flags = 4;
            return -4;
        }
        // Bit 2 of readFlags forces the format to be sent again, and the first read always sends
        // it.
        if ((readFlags & 2) != 0 || !formatSent) {
            formatHolder.format = format;
            formatSent = true;
            return -5;
        } else if (endOfStream) {
            return -3;
        } else {
            // Bit 1 leaves the cursor in place, so the next read returns the same event.
            if ((readFlags & 1) == 0) {
                chunkIndex = index + 1;
            }
            // Bit 4 skips copying the event bytes, but the time and flags are still set.
            if ((readFlags & 4) == 0) {
                EventMessage msg = chunkSource.events[index];
                byte[] bytes = sampleCache.encode(msg);
                buffer.ensureSpaceForWrite(bytes.length);
                buffer.data.put(bytes);
            }
            buffer.timeUs = chunkTimesUs[index];
            buffer.flags = 1;
            return -4;
        }
    }

}
