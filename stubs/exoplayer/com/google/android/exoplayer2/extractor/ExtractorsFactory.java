// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.ExtractorsFactory (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.extractor;

import android.net.Uri;

import java.util.Map;

/** Makes the extractors to try on a stream. */
public interface ExtractorsFactory {

    Extractor[] createExtractors();

    /** The extractors for a stream at this URI with these response headers; by default the same as {@link #createExtractors()}. */
    default Extractor[] createExtractors(Uri uri, Map responseHeaders) {
        return createExtractors();
    }
}
