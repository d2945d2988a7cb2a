/*
 * Common base for playlists: base URI, tag list and independent-segments flag, with tags exposed
 * through an unmodifiable view of the caller's list.
 */
package app.playlist;

import java.util.Collections;
import java.util.List;

import version.ManifestCopy;

public abstract class BasePlaylist implements ManifestCopy {

    public final String baseUri;
    public final List tags;
    public final boolean hasIndependentSegments;

    public BasePlaylist(String baseUri, List tags, boolean hasIndependentSegments) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
        this.hasIndependentSegments = hasIndependentSegments;
    }
}
