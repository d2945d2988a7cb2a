// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.ProgressiveMediaSource (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/** A media source of a single file read through a data source and extractors. */
public final class ProgressiveMediaSource implements MediaSource {

    public final MediaItem mediaItem;
    public final DataSource.Factory dataSourceFactory;
    public final ExtractorsFactory extractorsFactory;

    ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /** Makes progressive media sources. */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private final ExtractorsFactory extractorsFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, null);
        }

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory, extractorsFactory);
        }
    }
}
