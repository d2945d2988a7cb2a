package playlist;

import java.util.List;

/** An HLS media playlist: its segment URIs and the media sequence of the first. */
public final class MediaList {

    public final long mediaSequence;

    public final List<String> segmentUris;

    public MediaList(long mediaSequence, List<String> segmentUris) {
        this.mediaSequence = mediaSequence;
        this.segmentUris = segmentUris;
    }
}
