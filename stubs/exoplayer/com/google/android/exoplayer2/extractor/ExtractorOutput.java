// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.ExtractorOutput (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.extractor;

import app.extraction.SeekMap;
import app.output.PacketSink;

/** Receives the tracks and seek map that an extractor finds. */
public interface ExtractorOutput {

    /** track: the output for track {@code id} of {@code type}. */
    PacketSink s(int id, int type);

    /** The same as {@link #s}, under its plain name. */
    default PacketSink track(int id, int type) {
        return s(id, type);
    }

    /** endTracks: no more tracks follow. */
    void p();

    /** seekMap: how the stream can be seeked. */
    void O(SeekMap seekMap);
}
