// Stand-in for ExoPlayer's com.google.android.exoplayer2.MediaItem (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Bundle;

/** A media item, known here by its id. */
public final class MediaItem implements Bundleable {

    public static final String DEFAULT_MEDIA_ID = "";

    public static final MediaItem EMPTY = new MediaItem(DEFAULT_MEDIA_ID);

    private static final String KEY_MEDIA_ID = Integer.toString(0, 36);

    public static final Bundleable.Creator CREATOR =
            bundle -> new MediaItem(bundle.getString(KEY_MEDIA_ID, DEFAULT_MEDIA_ID));

    public final String mediaId;

    /** Where the media is; null for an item known only by id. */
    public final Uri uri;

    public MediaItem(String mediaId) {
        this(mediaId, null);
    }

    public MediaItem(String mediaId, Uri uri) {
        this.mediaId = mediaId;
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(DEFAULT_MEDIA_ID, uri);
    }

    public static MediaItem fromUri(String uri) {
        return fromUri(Uri.parse(uri));
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MEDIA_ID, mediaId);
        return bundle;
    }

    /** How close to the live edge a live stream plays, in milliseconds (C.TIME_UNSET when not set). */
    public static final class LiveConfiguration implements Bundleable {

        private static final String KEY_TARGET_OFFSET_MS = Integer.toString(0, 36);
        private static final String KEY_MIN_OFFSET_MS = Integer.toString(1, 36);
        private static final String KEY_MAX_OFFSET_MS = Integer.toString(2, 36);

        /** Rebuilds a live configuration from a Bundle. */
        public static final Bundleable.Creator M = bundle -> new LiveConfiguration(
                bundle.getLong(KEY_TARGET_OFFSET_MS, C.TIME_UNSET),
                bundle.getLong(KEY_MIN_OFFSET_MS, C.TIME_UNSET),
                bundle.getLong(KEY_MAX_OFFSET_MS, C.TIME_UNSET));

        public final long targetOffsetMs;

        public final long minOffsetMs;

        public final long maxOffsetMs;

        public LiveConfiguration(long targetOffsetMs, long minOffsetMs, long maxOffsetMs) {
            this.targetOffsetMs = targetOffsetMs;
            this.minOffsetMs = minOffsetMs;
            this.maxOffsetMs = maxOffsetMs;
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putLong(KEY_TARGET_OFFSET_MS, targetOffsetMs);
            bundle.putLong(KEY_MIN_OFFSET_MS, minOffsetMs);
            bundle.putLong(KEY_MAX_OFFSET_MS, maxOffsetMs);
            return bundle;
        }
    }
}
