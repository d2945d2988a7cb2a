// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers.
package com.google.android.exoplayer2.extractor.ts;

import java.util.Collections;
import java.util.List;

/** Which elementary streams a transport-stream extractor reads, and the caption formats it expects. */
public final class DefaultTsPayloadReaderFactory {

    /** Flags: 2 ignore AAC, 4 ignore H.264, 16 detect access units, 32 override caption descriptors. */
    public final int flags;

    public final List closedCaptionFormats;

    public DefaultTsPayloadReaderFactory(int flags) {
        this(flags, Collections.emptyList());
    }

    public DefaultTsPayloadReaderFactory(int flags, List closedCaptionFormats) {
        this.flags = flags;
        this.closedCaptionFormats = closedCaptionFormats;
    }
}
