// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.Extractor (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

/** Reads a container format from an input. */
public interface Extractor {

    /** Whether the input starts with this extractor's format; only peeks. */
    boolean sniff(ExtractorInput input) throws IOException;

    /** Hands the extractor its output. */
    void init(ExtractorOutput output);
}
