/*
 * Builds playback requests in two steps: a blank mutable instance is filled in, then passed to the
 * copy constructor, which checks and normalises it. fromSource and withWindow both use this
 * pattern, so every request they return has a source, both markers and non-negative window bounds.
 */
package app.capability;

import java.util.Objects;

public final class PlaybackRequest {
    public MediaRequest source;
    public Marker startMarker;
    public Marker endMarker;
    public long windowStartMs;
    public long windowEndMs;

    /**
     * Throws IllegalArgumentException when the source is null. Missing markers default to PRIMARY
     * and SECONDARY, and negative bounds clamp to 0, so a window of (-200, 3000) becomes (0,
     * 3000).
     */
    public PlaybackRequest(PlaybackRequest playbackRequest) {
        if (playbackRequest.source == null) {
            throw new IllegalArgumentException("Playback source is required.");
        }
        this.source = playbackRequest.source;
        this.startMarker = playbackRequest.startMarker != null ? playbackRequest.startMarker : Marker.PRIMARY;
        this.endMarker = playbackRequest.endMarker != null ? playbackRequest.endMarker : Marker.SECONDARY;
        this.windowStartMs = Math.max(0, playbackRequest.windowStartMs);
        this.windowEndMs = Math.max(0, playbackRequest.windowEndMs);
    }

    public static PlaybackRequest fromSource(MediaSource2 mediaSource2) {
        PlaybackRequest playbackRequest = new PlaybackRequest();
        playbackRequest.source = new MediaRequest(mediaSource2);
        return new PlaybackRequest(playbackRequest);
    }

    /**
     * Checks only the start marker and throws NullPointerException if it is null.
     */
    public void validate() {
        Objects.requireNonNull(this.startMarker);
    }

    /**
     * Returns a new request with the same source and markers and the given window, clamped as in
     * the copy constructor. This instance is unchanged.
     */
    public PlaybackRequest withWindow(long j, long j2) {
        PlaybackRequest playbackRequest = new PlaybackRequest();
        playbackRequest.source = this.source;
        playbackRequest.startMarker = this.startMarker;
        playbackRequest.endMarker = this.endMarker;
        playbackRequest.windowStartMs = j;
        playbackRequest.windowEndMs = j2;
        return new PlaybackRequest(playbackRequest);
    }

    /**
     * Blank instance whose source stays null until set; it is meant to feed the copy constructor.
     */
    public PlaybackRequest() {
    }
}
