package app.capability;

import android.view.Surface;
import app.cache.net.MatchCondition;
import app.cache.net.SessionHandle;
import cast.route.JsonParser;

/**
 * EligibilityChecker.requireAdapter throws when no adapter is set. Parameters use both Ms and Us
 * suffixes, so check each name before passing a position.
 */
public interface PlayerAdapter {
    void addPositionListener(PlaybackPosition playbackPosition);

    ErrorInfo2 getErrorInfo(PlaybackRequest playbackRequest);

    TimeWindow getErrorState();

    long getBufferedPosition();

    long getCurrentPosition();

    long getDuration();

    PlaybackTiming getMediaStatus();

    CapabilityConfig getPlaybackInfo();

    int getPlaybackState();

    PlaybackWindow getSeekRange();

    SessionConfig2 getTrackSelection();

    int getTrackIndex(int trackIndex);

    boolean isLoading();

    boolean isPlaying();

    boolean isReady();

    void loadMedia(PlaybackRequest playbackRequest, Surface surface, long timeUs, long playWhenReady, PlaybackPosition listener, PlaybackOptions options);

    void loadMediaWithAnalytics(PlaybackRequest playbackRequest, Surface surface, long timeUs, long playWhenReady, MatchCondition matchCondition);

    void play();

    void release();

    void removeListener(PlaybackPosition playbackPosition);

    void renderFrame(PlaybackRequest playbackRequest, Surface surface, long positionUs, PlaybackPosition position);

    void seekTo(long startPositionMs, long endPositionMs, long seekMode);

    void seekWithCallback(long playWhenReady, long timeUs, PlaybackPosition position);

    JsonParser scheduleSeek(long startPositionMs, long endPositionMs, int repeatCount);

    void sendMetadata(long playWhenReady, StaleCheck sessionRef);

    void setAnalyticsListener(MatchCondition matchCondition);

    void setAudioSessionId(int audioSessionId);

    void setBufferedRange(long endMs, long playWhenReady, long flushPending, boolean flush);

    void setErrorListener(SessionHandle errorListener);

    void setHardwareRendering(boolean enabled);

    void setLooping(boolean looping);

    void setMediaSource(MediaSource2 mediaSource, Surface surface, long startPositionMs, long playbackId);

    void setPlaybackListener(BufferPolicy playbackListener);

    void setPlaybackSpeed(float speed);

    void setPlayWhenReady(boolean playWhenReady);

    void setPosition(long playWhenReady, long timeUs);

    void setRenderListener(LiveTransportPlan playbackListener);

    void setRepeatMode(int repeatCount);

    void setReleaseCallback(ReleaseCallback2 releaseCallback);

    void setSpeedWithListener(float limit, PlaybackPosition position);

    void setSurface(Surface surface);

    void setSurfaceSize(Surface surface, int width, int height);

    void setVolume(float volume);

    void setViewportSize(int width, int height);

    void startRender(PlaybackRequest playbackRequest, Surface surface, long positionUs);

    void stop();

    /**
     * The sender's live source health for the given media generation: the event sequence it
     * reported and, while its capture is suspended, the time until which the suspension holds
     * (0 when capture runs). Only a live pipeline follows it; other players keep playing as they
     * are.
     */
    default void applySenderPosition(long generation, long eventSequence, long suspendedUntil) {
    }

    /**
     * A sender's live audio command for the given media generation: target 1 mutes the player's
     * output and 2 makes it audible again. Answers status 1 (applied) with the command's revision.
     */
    default app.audio.AudioStateResult applyAudioState(long generation, long audioRevision, int target) {
        setVolume(target == 1 ? 0.0f : 1.0f);
        return new app.audio.AudioStateResult(1, audioRevision, "");
    }
}
