/*
 * Immutable record of a rendition's URI, format and group ID; MasterPlaylist merges these URIs
 * into allUris.
 */
package app.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

public final class RenditionInfo {

    public final Uri uri;
    public final Format format;
    public final String groupId;

    public RenditionInfo(Uri uri, Format format, String groupId) {
        this.uri = uri;
        this.format = format;
        this.groupId = groupId;
    }
}
