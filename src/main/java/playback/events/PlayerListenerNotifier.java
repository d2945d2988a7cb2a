/*
 * Gives one static entry point per Player.Listener event, each taking the listener plus that
 * event's values. Every body is empty, so calling any of them has no effect: the listener is never
 * called and no argument is read. Because nothing is dereferenced, a null listener or null value
 * passes through without an exception.
 */
package playback.events;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * Abstract with only static members, so it cannot be instantiated directly and its methods are
 * called through the class name.
 */
public abstract class PlayerListenerNotifier {
    /**
     * repeatMode is taken as a plain int; no range is checked, since the value is dropped.
     */
    public static void notifyRepeatModeChanged(Player.Listener listener, int repeatMode) {
    }

    public static void notifySeekBackIncrementChanged(Player.Listener listener, long seekBackIncrementMs) {
    }

    public static void notifySeekForwardIncrementChanged(Player.Listener listener, long seekForwardIncrementMs) {
    }

    public static void notifyShuffleModeChanged(Player.Listener listener, boolean shuffleModeEnabled) {
    }

    public static void notifyIsLoadingChanged(Player.Listener listener, boolean isLoading) {
    }

    /**
     * width and height are received together and both discarded; no size is passed on.
     */
    public static void notifySurfaceSizeChanged(Player.Listener listener, int width, int height) {
    }

    public static void notifyTimelineChanged(Player.Listener listener, Timeline timeline, int reason) {
    }

    public static void notifyTrackSelectionParametersChanged(Player.Listener listener, TrackSelectionParameters parameters) {
    }

    public static void notifyTracksChanged(Player.Listener listener, Tracks tracks) {
    }

    public static void notifyVideoSizeChanged(Player.Listener listener, VideoSize size) {
    }

    public static void notifyVolumeChanged(Player.Listener listener, float volume) {
    }

    public static void notifyAudioAttributesChanged(Player.Listener listener, AudioAttributes audioAttributes) {
    }

    public static void notifyPlaybackStateChanged(Player.Listener listener, int state) {
    }

    public static void notifyAvailableCommandsChanged(Player.Listener listener, Player.Commands availableCommands) {
    }

    public static void notifyCueGroup(Player.Listener listener, CueGroup cueGroup) {
    }

    /**
     * cues is a raw List, so any element type compiles; the list is neither read nor copied.
     */
    public static void notifyCuesList(Player.Listener listener, List cues) {
    }

    public static void notifyDeviceInfoChanged(Player.Listener listener, DeviceInfo deviceInfo) {
    }

    /**
     * The volume and the muted flag arrive together, and neither reaches the listener.
     */
    public static void notifyDeviceVolumeChanged(Player.Listener listener, int volume, boolean muted) {
    }

    /**
     * Both player and events are ignored, so the listener gets no combined event report from here.
     */
    public static void notifyEvents(Player.Listener listener, Player player, Player.Events events) {
    }

    public static void notifyIsPlayingChanged(Player.Listener listener, boolean isPlaying) {
    }

    public static void notifySkipSilenceChanged(Player.Listener listener, boolean skipSilenceEnabled) {
    }

    public static void notifyPauseAtEndOfMediaItemChanged(Player.Listener listener, boolean pauseAtEndOfMediaItems) {
    }

    public static void notifyContentPositionChanged(Player.Listener listener, long contentPositionMs) {
    }

    public static void notifyMediaItemTransition(Player.Listener listener, MediaItem mediaItem, int reason) {
    }

    public static void notifyMediaMetadataChanged(Player.Listener listener, MediaMetadata mediaMetadata) {
    }

    public static void notifyMetadataChanged(Player.Listener listener, Metadata metadata) {
    }

    public static void notifyPlayWhenReadyChanged(Player.Listener listener, boolean playWhenReady, int reason) {
    }

    public static void notifyPlaybackParametersChanged(Player.Listener listener, PlaybackParameters playbackParameters) {
    }

    public static void notifyPlaybackSuppressionReasonChanged(Player.Listener listener, int playbackSuppressionReason) {
    }

    public static void notifyAudioSessionIdChanged(Player.Listener listener, int audioSessionId) {
    }

    /**
     * notifyPlayerError and notifyPlayerErrorChanged take the same PlaybackException type and
     * behave the same way: both do nothing.
     */
    public static void notifyPlayerError(Player.Listener listener, PlaybackException error) {
    }

    public static void notifyPlayerErrorChanged(Player.Listener listener, PlaybackException error) {
    }

    /**
     * Takes playWhenReady and state together, while notifyPlayWhenReadyChanged and
     * notifyPlaybackStateChanged take them separately; all three are empty.
     */
    public static void notifyPlayerStateChanged(Player.Listener listener, boolean playWhenReady, int state) {
    }

    public static void notifyPlaylistMetadataChanged(Player.Listener listener, MediaMetadata playlistMetadata) {
    }

    public static void notifyPositionDiscontinuity(Player.Listener listener, int discontinuityReason) {
    }

    /**
     * The two PositionInfo values and the reason are not compared or passed on.
     */
    public static void notifyPositionDiscontinuityDetail(Player.Listener listener, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    /**
     * Takes only the listener, because this event carries no values.
     */
    public static void notifySeekProcessed(Player.Listener listener) {
    }
}
