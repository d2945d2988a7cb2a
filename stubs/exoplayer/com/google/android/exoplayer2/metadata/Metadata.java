// Stand-in for ExoPlayer's com.google.android.exoplayer2.metadata.Metadata (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.metadata;

import java.util.List;

import app.media.MetadataEntry;

/** A list of metadata entries. */
public final class Metadata {

    public final MetadataEntry[] entries;

    public Metadata(List<? extends MetadataEntry> entries) {
        this.entries = entries.toArray(new MetadataEntry[0]);
    }

    public MetadataEntry get(int index) {
        return entries[index];
    }
}
