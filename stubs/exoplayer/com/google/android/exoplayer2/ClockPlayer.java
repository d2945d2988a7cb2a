// Stand-in for the player that ExoPlayer.Builder builds (no registry serves ExoPlayer): it decodes nothing and
// moves through the player states on the clock, so that the project's player code runs. Written from its callers.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player that takes a media source, opens it through its data source, buffers for the load control's start threshold, then is
 * ready; while ready and wanted to play its position runs with the elapsed-realtime clock, at the
 * playback speed. Its listeners are called on the player's looper.
 */
public final class ClockPlayer implements ExoPlayer {

    private final Handler handler;
    private final LoadControl loadControl;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();

    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long anchorRealtimeMs;
    private float volume = 1f;
    private float speed = 1f;
    private int repeatMode;
    private Surface surface;
    private VideoFrameMetadataListener frameMetadataListener;
    private boolean released;
    /** Whether the current load's first frame went to the current surface. */
    private boolean renderedFirstFrame;
    private final Runnable becomeReady = this::onBuffered;
    /** Counts the loads started; a load's result counts only while it is the latest. */
    private int loads;

    ClockPlayer(Looper looper, LoadControl loadControl) {
        this.handler = new Handler(looper);
        this.loadControl = loadControl;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.addIfAbsent(listener);
    }

    @Override
    public void removeAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.remove(listener);
    }

    @Override
    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
        frameMetadataListener = listener;
    }

    @Override
    public void setMediaSource(MediaSource mediaSource, long startPositionMs) {
        boolean wasPlaying = isPlaying();
        this.mediaSource = mediaSource;
        this.positionMs = Math.max(0L, startPositionMs);
        this.anchorRealtimeMs = SystemClock.elapsedRealtime();
        // A prepared player loads the new source at once: it buffers again before it is ready.
        if (!released && playbackState != STATE_IDLE) {
            startBuffering();
            notifyIsPlaying(wasPlaying);
        }
    }

    @Override
    public void setVideoSurface(Surface surface) {
        // A new surface is drawn on anew: a ready player puts its current frame on it.
        renderedFirstFrame &= surface == this.surface;
        this.surface = surface;
        handler.post(this::renderFirstFrame);
    }

    /** Nothing is decoded: a ready player with a valid surface has its load's first frame on it, told once. */
    private void renderFirstFrame() {
        if (released || renderedFirstFrame || playbackState != STATE_READY || surface == null || !surface.isValid()) {
            return;
        }
        renderedFirstFrame = true;
        for (Listener listener : listeners) {
            listener.onRenderedFirstFrame();
        }
    }

    @Override
    public void prepare() {
        if (released || mediaSource == null || playbackState != STATE_IDLE) {
            return;
        }
        startBuffering();
    }

    private void startBuffering() {
        setPlaybackState(STATE_BUFFERING);
        renderedFirstFrame = false;
        handler.removeCallbacks(becomeReady);
        long bufferMs = loadControl instanceof DefaultLoadControl ? ((DefaultLoadControl) loadControl).bufferForPlaybackMs : 0L;
        // The source is opened through its data source first, off the player's looper; a failed open or an
        // HTTP error status is the player's source error, and the player goes idle.
        MediaSource source = mediaSource;
        int load = ++loads;
        Thread loader = new Thread(() -> {
            PlaybackException error = open(source);
            handler.post(() -> {
                if (released || load != loads || playbackState != STATE_BUFFERING) {
                    return;
                }
                if (error == null) {
                    handler.postDelayed(becomeReady, Math.max(0L, bufferMs));
                    return;
                }
                setPlaybackState(STATE_IDLE);
                for (Listener listener : listeners) {
                    listener.onPlayerError(error);
                }
            });
        }, "ClockPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    /** Opens and closes the source's media through its data source factory; the source error, or null. */
    private static PlaybackException open(MediaSource source) {
        DataSource.Factory factory = source instanceof ProgressiveMediaSource ? ((ProgressiveMediaSource) source).dataSourceFactory
                : source instanceof HlsMediaSource ? ((HlsMediaSource) source).dataSourceFactory : null;
        if (factory == null) {
            return null;
        }
        DataSource dataSource = factory.createDataSource();
        try {
            dataSource.open(new DataSpec(source.getMediaItem().uri, 1, null, null, 0L, -1L, null, 0));
            dataSource.close();
            return null;
        } catch (IOException | RuntimeException e) {
            // 2004 is ExoPlayer's bad-HTTP-status code, 2000 its unspecified I/O code.
            return new ExoPlaybackException("Source error", e, e instanceof HttpDataSource.InvalidResponseCodeException ? 2004 : 2000);
        }
    }

    private void onBuffered() {
        if (released || playbackState != STATE_BUFFERING) {
            return;
        }
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        boolean wasPlaying = isPlaying();
        playbackState = STATE_READY;
        renderFirstFrame();
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(STATE_READY);
        }
        notifyIsPlaying(wasPlaying);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    private void setPlayWhenReady(boolean value) {
        if (released || playWhenReady == value) {
            return;
        }
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        playWhenReady = value;
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
        notifyIsPlaying(wasPlaying);
    }

    @Override
    public void stop() {
        if (released) {
            return;
        }
        handler.removeCallbacks(becomeReady);
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        setPlaybackState(STATE_IDLE);
        notifyIsPlaying(wasPlaying);
    }

    @Override
    public void release() {
        stop();
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        analyticsListeners.clear();
        mediaSource = null;
        surface = null;
    }

    @Override
    public void seekTo(long seekPositionMs) {
        if (released) {
            return;
        }
        Player.PositionInfo oldPosition = new Player.PositionInfo(0, getCurrentPosition());
        positionMs = Math.max(0L, seekPositionMs);
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        Player.PositionInfo newPosition = new Player.PositionInfo(0, positionMs);
        for (Listener listener : listeners) {
            listener.onPositionDiscontinuity(oldPosition, newPosition, DISCONTINUITY_REASON_SEEK);
        }
        // A seek buffers again before playback goes on.
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            boolean wasPlaying = isPlaying();
            startBuffering();
            notifyIsPlaying(wasPlaying);
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        return positionMs + (long) (Math.max(0L, SystemClock.elapsedRealtime() - anchorRealtimeMs) * speed);
    }

    /** The clock runs at this speed from the current position on. */
    public void setPlaybackSpeed(float speed) {
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        this.speed = speed;
    }

    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    /** Nothing is decoded, so the duration is not known. */
    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public VideoSize getVideoSize() {
        return new VideoSize(0, 0, 0, 1f);
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void notifyIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            for (Listener listener : listeners) {
                listener.onIsPlayingChanged(playing);
            }
        }
    }
}
