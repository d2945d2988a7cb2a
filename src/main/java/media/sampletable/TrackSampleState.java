/*
 * Groups a track's description, its sample table, the output for its samples and a write index. A
 * TrueHD rechunker exists only for tracks whose sample MIME type is audio/true-hd; otherwise that
 * field is null.
 */
package media.sampletable;

import media.extractor.TrueHdSampleRechunker;
import app.output.PacketSink;

public final class TrackSampleState {
    public final TrueHdSampleRechunker trueHdParser;
    public int writeIndex;
    public final TrackDescription trackHolder;
    public final TrackSampleTable trackTable;
    public final PacketSink output;

    public TrackSampleState(TrackDescription trackHolder, TrackSampleTable trackTable, PacketSink output) {
        this.trackHolder = trackHolder;
        this.trackTable = trackTable;
        this.output = output;
        this.trueHdParser = "audio/true-hd".equals(trackHolder.format.sampleMimeType) ? new TrueHdSampleRechunker() : null;
    }
}
