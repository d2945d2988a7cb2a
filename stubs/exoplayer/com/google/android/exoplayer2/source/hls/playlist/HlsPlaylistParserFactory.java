// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory (no registry
// serves ExoPlayer, and this tree uses a modified build of it): only the members that this project calls.
package com.google.android.exoplayer2.source.hls.playlist;

import loader.Parser;

import playlist.MasterList;
import playlist.MediaList;

/** Makes HLS playlist parsers. This build names its methods B and e. */
public interface HlsPlaylistParserFactory {

    /** createPlaylistParser: a parser for a master or media playlist. */
    Parser B();

    /** createPlaylistParser for a media playlist of masterList that follows previous (may be null). */
    Parser e(MasterList masterList, MediaList previous);
}
