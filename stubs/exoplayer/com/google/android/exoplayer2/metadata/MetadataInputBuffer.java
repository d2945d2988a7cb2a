// Stand-in for ExoPlayer's com.google.android.exoplayer2.metadata.MetadataInputBuffer (no registry serves ExoPlayer):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.metadata;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/** A metadata sample for a metadata decoder. */
public final class MetadataInputBuffer extends DecoderInputBuffer {
}
