// Stand-in for ExoPlayer's com.google.android.exoplayer2.Player (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/** A media player: its playback state (1 idle, 2 buffering, 3 ready, 4 ended), position and listeners. */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Why playWhenReady changed: 1 the user asked. */
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    /** Why the position jumped: 1 a seek. */
    int DISCONTINUITY_REASON_SEEK = 1;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(long positionMs);

    void setVolume(float volume);

    void setRepeatMode(int repeatMode);

    int getPlaybackState();

    boolean getPlayWhenReady();

    boolean isPlaying();

    long getCurrentPosition();

    long getBufferedPosition();

    /** The duration in milliseconds, or C.TIME_UNSET when unknown. */
    long getDuration();

    VideoSize getVideoSize();

    /** Told about changes of a player; every callback does nothing unless overridden. */
    interface Listener {

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        /** The video's first frame since a new load or surface reached the surface. */
        default void onRenderedFirstFrame() {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        }

        default void onMetadata(Metadata metadata) {
        }

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        default void onCues(CueGroup cueGroup) {
        }

        default void onCues(List cues) {
        }

        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        }

        default void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        }

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }
    }

    /** The commands a player takes now. */
    final class Commands {
    }

    /** The events of one round of listener calls. */
    final class Events {
    }

    /** Where playback is: a media item and a position in it. */
    final class PositionInfo {

        public final int mediaItemIndex;

        public final long positionMs;

        public PositionInfo(int mediaItemIndex, long positionMs) {
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
        }
    }
}
