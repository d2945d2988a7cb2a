/*
 * Plays a wired mirrored screen as a live source behind the PlayerAdapter interface.
 * setMediaSource builds the decoder (Attempt) and the USB session (IosUsbDevices), publishes both
 * under lock and then starts them. updateGain recomputes audio gain whenever the ready, paused,
 * stopping, volume or timing state changes. release and stop run retire, which closes the
 * transport, then the decoder, posts the mirror stop once, and only then marks the player
 * terminated and completes queued release callbacks. fail reports the first error and starts a
 * cleanup thread.
 */
package com.pelvilia.receiver.player.iosusb;

import app.cache.net.ExternalMirrorSession;
import app.cache.net.MatchCondition;
import app.cache.net.SessionHandle;
import app.capability.BufferPolicy;
import app.capability.CapabilityConfig;
import app.capability.ErrorCategory;
import app.capability.ErrorInfo2;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.capability.PlaybackTiming;
import app.capability.PlaybackWindow;
import app.capability.PlayerAdapter;
import app.capability.ReleaseCallback2;
import app.capability.SessionConfig2;
import app.capability.StaleCheck;
import app.capability.TimeWindow;
import cast.extension.CastHelpers;
import cast.route.JsonParser;

import errors.PlaybackError;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * iOS 有线镜像播放器。
 *
 * <p>USB 会话与解码器由 {@link #setMediaSource} 建立，release/stop 通过幂等的退休流程关闭两者。
 */
public final class IosUsbPlayer implements PlayerAdapter {
    public final Context appContext;
    public final EncryptedPayload pairing;
    public final ExternalMirrorSession mirror;

    // 设备 / 回调
    public volatile UsbDevice device;
    public volatile SessionHandle listener;
    /**
     * Replaced by the window built in setMediaSource and returned unchanged by getSeekRange.
     */
    public volatile PlaybackWindow playbackState = PlaybackWindow.DEFAULT;
    /** A mirrored screen is live and has nothing to seek in. */
    public static final TimeWindow IOS_USB_WINDOW = new TimeWindow(0, 0, true);
    /**
     * Last StaleCheck that was current when passed to sendMetadata; updateGain mutes once it stops
     * being current.
     */
    public volatile StaleCheck pendingTiming;
    public volatile long playbackId;
    public volatile float volume = 1f;
    public volatile boolean paused;
    /**
     * Set only by sendMetadata and never cleared, so it holds audio at zero until the first
     * matching metadata arrives.
     */
    public volatile boolean ready;
    public volatile boolean stopping;
    public volatile boolean terminated;
    /**
     * Absolute deadline fixed by the first retire call (now plus 2500 ms) and never reset. Waiters
     * in later rounds may find it already passed and stop waiting at once.
     */
    public volatile long waitDeadline;
    public volatile String errorCode = "";
    public volatile String errorMessage = "";
    /**
     * Thread running the current retire round; a nested call on that thread uses it to skip
     * waiting on its own latch.
     */
    public volatile Thread ownerThread;
    /**
     * Last exception thrown by retire, reused as the cause for waiters and for failed release
     * callbacks.
     */
    public volatile RuntimeException failure;
    /**
     * Step flags written by the retire initiator: transport close attempted, decoder close
     * attempted and mirror stop attempted. Each stays true once set.
     */
    public boolean transportStarted;
    public boolean mediaReleased;
    public boolean leaseReleased;

    /** 活动会话。 */
    public volatile Attempt mediaSink;
    public volatile IosUsbDevices transport;
    public volatile Surface surface;
    /**
     * Replaced at the start of each retire round and counted down when that round ends, whether it
     * succeeded or not.
     */
    public volatile CountDownLatch retirementLatch = new CountDownLatch(1);
    public final SessionCallbacks mediaListener = new SessionCallbacks(this);
    public final SessionCallbacks transportListener = new SessionCallbacks(this);
    /**
     * Lets only the first fail call report an error and start cleanup.
     */
    public final AtomicBoolean errorReported = new AtomicBoolean();
    public final AtomicBoolean sessionOpened = new AtomicBoolean();
    /**
     * True while one thread runs retire's closing steps; other callers wait instead of repeating
     * them.
     */
    public final AtomicBoolean retiring = new AtomicBoolean();
    /**
     * Holds at most eight distinct callbacks; setReleaseCallback refuses any beyond that.
     */
    public final ArrayList<ReleaseCallback2> releaseCallbacks = new ArrayList<>(8);
    public final Object lock = new Object();

    public IosUsbPlayer(Context ctx, EncryptedPayload pairing, ExternalMirrorSession mirror) {
        this.appContext = ctx.getApplicationContext();
        this.pairing = pairing;
        this.mirror = mirror;
    }

    @Override public void setErrorListener(SessionHandle listener) { this.listener = listener; }

    @Override public void setMediaSource(MediaSource2 request, Surface surface,
            long positionMs, long playbackId) {
        // Calls after stop, failure or termination are dropped without any report.
        if (stopping || terminated) return;
        if (surface == null || !surface.isValid()) {
            fail("IOS_USB_SURFACE", "播放 Surface 不可用");
            return;
        }
        // Unlocked early check. The same test is repeated under lock because another call may
        // publish a session in between.
        if (transport != null) {
            fail("IOS_USB_ALREADY_PREPARED", "有线投屏会话已存在");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The window ends now and starts the mirror's pending duration earlier, floored at 0. For
        // example, now 10000 and pending 3000 give 7000 to 10000.
        PlaybackWindow window = new PlaybackWindow(6, playbackId,
                Math.max(0L, now - mirror.getPendingDuration()), now);
        // Built outside the lock; if publication loses the race, both are closed without ever
        // being started.
        Attempt decoder = new Attempt(surface, mediaListener);
        IosUsbDevices session = new IosUsbDevices(appContext, pairing, transportListener);
        boolean accepted;
        synchronized (lock) {
            accepted = !stopping && !terminated && transport == null;
            if (accepted) {
                this.surface = surface;
                this.playbackId = playbackId;
                this.playbackState = window;
                this.mediaSink = decoder;
                this.transport = session;
            }
        }
        if (!accepted) {
            decoder.close();
            session.close();
            return;
        }
        // The listener is read once, so a concurrent setErrorListener cannot change it between the
        // check and the call.
        SessionHandle currentListener = listener;
        if (currentListener != null) {
            currentListener.reportCode(4, playbackId);
        }
        // Started only after being published, so retire can find and close them.
        decoder.start();
        session.start();
    }

    @Override public void startRender(final PlaybackRequest request, final Surface surface,
            final long positionMs) {
        play();
    }

    @Override public void removeListener(final PlaybackPosition callback) {
        CastHelpers.playIfAllowed(this, callback);
    }

    @Override public void renderFrame(final PlaybackRequest request, final Surface surface,
            final long positionMs, final PlaybackPosition callback) {
        CastHelpers.renderToSurface(this, request, surface, positionMs, callback);
    }

    @Override public void loadMedia(final PlaybackRequest request, final Surface surface,
            final long positionMs, final long startPosition, final PlaybackPosition callback,
            final PlaybackOptions options) {
        CastHelpers.dispatchPlaybackRequest(this, request, surface, positionMs, startPosition,
                (MatchCondition) callback, options);
    }

    @Override public void loadMediaWithAnalytics(final PlaybackRequest request, final Surface surface,
            final long positionMs, final long startPosition, final MatchCondition condition) {
        if (condition.isReady()) {
            CastHelpers.startPlayback(this, request, surface, positionMs, startPosition);
        }
    }

    @Override public ErrorInfo2 getErrorInfo(final PlaybackRequest request) {
        return CastHelpers.validateUriRequest(request);
    }

    @Override public void addPositionListener(final PlaybackPosition callback) {
        if (callback == null || !callback.isReady()) return;
        // Pausing only sets the flag that makes updateGain output zero gain.
        paused = true;
        updateGain();
    }

    @Override public void setSpeedWithListener(final float speed, final PlaybackPosition callback) {
        CastHelpers.setSpeedIfAllowed(this, speed, callback);
    }

    @Override public void setPlaybackListener(final BufferPolicy policy) {
        CastHelpers.applyRepeatMode(this, policy);
    }

    @Override public void setRenderListener(final LiveTransportPlan plan) {}

    @Override public void setSurface(final Surface surface) {
        Surface previous = this.surface;
        this.surface = surface;
        // A different Surface while a session exists fails the whole session, though the field is
        // still replaced. Passing the same Surface again does not fail.
        if (transport != null && previous != surface) {
            fail("IOS_USB_SURFACE_CHANGED", "USB surface owner changed");
        }
    }

    @Override public void setSurfaceSize(final Surface surface, final int width, final int height) {
        setSurface(surface);
    }

    /**
     * Fixed state 6, the same value the window from setMediaSource is built with.
     */
    @Override public int getPlaybackState() { return 6; }

    @Override public PlaybackWindow getSeekRange() { return playbackState; }

    @Override public SessionConfig2 getTrackSelection() {
        return SessionConfig2.DEFAULT;
    }

    @Override public CapabilityConfig getPlaybackInfo() {
        return CapabilityConfig.DEFAULT;
    }

    @Override public int getTrackIndex(final int root) { return 4; }

    @Override public TimeWindow getErrorState() { return IOS_USB_WINDOW; }

    @Override public PlaybackTiming getMediaStatus() {
        return CastHelpers.createPlaybackSnapshot(this);
    }

    @Override public JsonParser scheduleSeek(final long expectedVersion, final long rate, final int direction) {
        return JsonParser.ofLong(rate, "LIVE_AUDIO_STATE_UNSUPPORTED");
    }

    /** 只有会话就绪、未暂停且时钟激活仍有效时才输出音量，否则静音。 */
    public void updateGain() {
        Attempt active = mediaSink;
        if (active != null) {
            StaleCheck timing = pendingTiming;
            // Example: volume 0.8, ready, not paused, not stopping, mirror current and no timing
            // or a current one gives 0.8. If any one of those fails, the gain is 0.
            float intended = stopping || !ready || paused || !mirror.owner.isMirrorCurrent(mirror)
                    || (timing != null && !timing.isCurrent())
                    ? 0f : volume;
            active.volume = intended;
        }
    }

    @Override public void play() {
        paused = false;
        updateGain();
    }

    @Override public void sendMetadata(long expectedVersion, StaleCheck callback) {
        if (callback == null || !callback.isCurrent()) return;
        // Stored before the version check, so a current but mismatched callback still mutes audio
        // once it becomes stale.
        pendingTiming = callback;
        // Ready is set only when the version equals the playback id given to setMediaSource.
        if (expectedVersion != playbackId || stopping || !mirror.owner.isMirrorCurrent(mirror)) return;
        ready = true;
        updateGain();
    }

    @Override public void setRepeatMode(int repeatMode) {}

    @Override public void setAudioSessionId(int audioSessionId) {}

    @Override public void seekWithCallback(long expectedVersion, long ratio, PlaybackPosition callback) {
        CastHelpers.seekIfAllowed(this, expectedVersion, ratio, callback);
    }

    @Override public void setAnalyticsListener(MatchCondition callback) {
        // A ready condition stops the player through retire, which can throw while another
        // thread's retirement is still pending.
        if (callback != null && callback.isReady()) stop();
    }

    @Override public void setHardwareRendering(boolean enabled) {}

    @Override public void setLooping(boolean looping) {}

    @Override public void setViewportSize(int w, int h) {}

    @Override public void setVolume(float vol) {
        // NaN becomes 0 and other values are clamped to 0..1; for example, 1.7 gives 1 and -0.2
        // gives 0.
        volume = Float.isNaN(vol) ? 0f : Math.max(0f, Math.min(1f, vol));
        updateGain();
    }

    @Override public boolean isReady() { return false; }

    @Override public void setPlaybackSpeed(float speed) {}

    @Override public void setPlayWhenReady(boolean shouldPlay) {}

    @Override public boolean isLoading() { return false; }

    @Override public long getDuration() { return 0L; }

    @Override public long getCurrentPosition() { return 0L; }

    @Override public long getBufferedPosition() { return 0L; }

    @Override public boolean isPlaying() { return false; }

    /** 登记释放回调并触发退休；已终止时立即回调。 */
    @Override public void setReleaseCallback(ReleaseCallback2 callback) {
        boolean completed = false;
        boolean capacityExceeded = false;
        synchronized (lock) {
            completed = terminated;
            if (!completed) {
                // Duplicates are detected by identity and ignored without triggering retirement.
                for (ReleaseCallback2 existing : releaseCallbacks) {
                    if (existing == callback) return;
                }
                // A ninth distinct callback is answered at once with an error instead of being
                // queued.
                if (releaseCallbacks.size() >= 8) {
                    capacityExceeded = true;
                } else {
                    releaseCallbacks.add(callback);
                }
            }
        }
        // Callbacks run outside the lock, so they may call back into the player.
        if (completed) {
            invokeReleaseCallback(callback, null);
        } else if (capacityExceeded) {
            invokeReleaseCallback(callback, new IllegalStateException(
                    "USB release callback capacity exceeded"));
        } else {
            // A failing retire is not rethrown here. Queued callbacks are failed if the transport
            // can no longer finish.
            try {
                retire();
            } catch (RuntimeException e) {
                failPendingCallbacks();
            }
        }
    }

    /**
     * Catches RuntimeException and LinkageError from a callback and logs a fixed code, so one
     * callback's failure does not stop the others or the caller.
     */
    public static void invokeReleaseCallback(ReleaseCallback2 callback,
            RuntimeException failure) {
        try {
            if (failure == null) callback.onReleased();
            else callback.onError(failure);
        } catch (RuntimeException | LinkageError ignored) {
            MirrorLog.logFailure("IOS_USB_RELEASE_CALLBACK_FAILED");
        }
    }

    @Override public void release() { retire(); }

    @Override public void seekTo(long winId, long offset, long windowIndex) {}

    @Override public void setBufferedRange(long version, long positionMs, long durationMs, boolean live) {}

    @Override public void setPosition(long version, long positionMs) {}

    @Override public void stop() { retire(); }

    public void fail(String code, String message) {
        // Only the first failure reports; later calls return immediately.
        if (!errorReported.compareAndSet(false, true)) return;
        // Setting stopping mutes audio and makes setMediaSource reject new sessions, even before
        // cleanup runs.
        stopping = true;
        errorCode = code;
        errorMessage = message == null ? "" : message;
        SessionHandle currentListener = listener;
        if (currentListener != null) {
            currentListener.updateState(playbackId, new PlaybackError(
                    ErrorCategory.PLAYER_INTERNAL, code, "", new IOException(
                            message == null ? code : message), 1));
        }
        // Cleanup runs on a new daemon thread, so fail returns without waiting for it.
        Thread cleanup = new Thread(new IosUsbTask(3, this),
                "IosUsbPlayerCleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    public String describeFailure() {
        // Code X with message m gives X:m; an empty code gives the message alone.
        return errorCode.isEmpty() ? errorMessage : errorCode + ":" + errorMessage;
    }

    /**
     * 幂等退休状态机：依次关闭 transport、解码器并释放租约，全部成功后才标记 terminal。
     * 任一步失败只记录原因并抛出；后续调用继续同一幂等步骤。其他线程最多等待 2.5 秒。
     */
    public void retire() {
        // Lock-free fast path once retirement has completed.
        if (terminated) return;
        // A nested call from the thread running retire, after every resource and the lease were
        // released, returns instead of reaching the throw below. This covers postStop or a
        // callback calling release on that thread.
        if (ownerThread == Thread.currentThread() && transport == null && mediaSink == null
                && leaseReleased) return;
        CountDownLatch local;
        boolean initiator;
        synchronized (lock) {
            if (terminated) return;
            if (waitDeadline == 0L) {
                waitDeadline = SystemClock.elapsedRealtime() + 2500L;
            }
            // Only one thread at a time becomes the initiator and gets a fresh latch. Setting
            // stopping here mutes audio and blocks new sessions.
            initiator = retiring.compareAndSet(false, true);
            if (initiator) {
                ownerThread = Thread.currentThread();
                retirementLatch = new CountDownLatch(1);
                stopping = true;
            }
            local = retirementLatch;
        }
        if (!initiator) {
            if (ownerThread != Thread.currentThread()) {
                long deadline = waitDeadline;
                // The interrupt status is cleared so it cannot cut the timed wait short;
                // interrupts during the wait are recorded and restored in finally.
                boolean interrupted = Thread.interrupted();
                try {
                    while (local.getCount() != 0L) {
                        long remaining = deadline - SystemClock.elapsedRealtime();
                        if (remaining <= 0L) break;
                        try {
                            local.await(remaining, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                } finally {
                    if (interrupted) Thread.currentThread().interrupt();
                }
            }
            // A waiter returns normally only if retirement finished. Otherwise it throws with the
            // last failure as cause, including when the deadline passed.
            if (!terminated) throw new IllegalStateException("USB retirement pending", failure);
            return;
        }
        try {
            RuntimeException pending = null;
            try {
                IosUsbDevices localTransport = transport;
                if (localTransport != null) {
                    try {
                        // The first round only flags the close as attempted. Later rounds close
                        // again only when canRetireNow allows it.
                        if (transportStarted && !localTransport.canRetireNow()) {
                            throw new IllegalStateException(
                                    "USB transport retirement still pending");
                        }
                        transportStarted = true;
                        localTransport.close();
                        // When the transport is stopping, its attached device replaces the device
                        // field.
                        UsbDevice revoked = localTransport.isStopping()
                                ? localTransport.attachedDevice : null;
                        if (revoked != null) device = revoked;
                        synchronized (lock) {
                            if (transport == localTransport) transport = null;
                        }
                    } catch (RuntimeException e) {
                        pending = e;
                    }
                }
                // The decoder step runs even if the transport step failed; only the first error is
                // kept.
                Attempt localSink = mediaSink;
                if (localSink != null) {
                    try {
                        // close is called once; later rounds only check whether the decoder has
                        // retired.
                        if (!mediaReleased) {
                            mediaReleased = true;
                            localSink.close();
                        } else if (!localSink.isRetired()) {
                            throw new IllegalStateException("USB media retirement still pending");
                        }
                        synchronized (lock) {
                            if (mediaSink == localSink) mediaSink = null;
                        }
                    } catch (RuntimeException e) {
                        if (pending == null) pending = e;
                    }
                }
                // The lease is not touched until both the transport and the decoder are gone.
                if (pending != null) throw pending;
                // Because leaseReleased is set before postStop, a throwing postStop is never
                // retried, and every later retire throws here without reaching terminal.
                if (leaseReleased) {
                    throw new IllegalStateException("USB lease release already attempted", failure);
                }
                // 租约只释放一次，完成后才标记 terminal。
                leaseReleased = true;
                mirror.postStop();
                terminated = true;
                // Release callbacks complete before the listener receives code 8.
                completePendingCallbacks();
                SessionHandle currentListener = listener;
                // Code 8 is reported only for a nonzero playback id and when no error has been
                // reported.
                if (currentListener != null && playbackId != 0L
                        && !errorReported.get()) {
                    currentListener.reportCode(8, playbackId);
                }
            } catch (RuntimeException e) {
                failure = e;
                throw e;
            }
        } finally {
            // Ownership is given up and waiters are woken whether the round succeeded or failed,
            // so a later call can start a new round.
            synchronized (lock) {
                ownerThread = null;
                retiring.set(false);
                local.countDown();
            }
            // After success, terminated is set and this returns at once; after failure it may fail
            // the queued callbacks.
            failPendingCallbacks();
        }
    }

    public void failPendingCallbacks() {
        // Callbacks are never failed once terminated or while a round is in progress.
        if (terminated || retiring.get()) return;
        // Before the lease is released, callbacks are failed only when a transport exists and its
        // close was attempted. Its worker must also have ended, with the transport neither retired
        // nor able to retire.
        if (!leaseReleased) {
            // transport 仍可能继续退休时保留回调
            if (transport == null || !transportStarted) return;
            IosUsbDevices localTransport = transport;
            if (localTransport.worker.isAlive() || localTransport.retired
                    || localTransport.canRetire()) {
                return;
            }
        }
        ReleaseCallback2[] callbacks;
        synchronized (lock) {
            // Checked again under the lock, since a round may have started after the unlocked
            // check.
            if (terminated || retiring.get()) return;
            callbacks = releaseCallbacks.toArray(
                    new ReleaseCallback2[releaseCallbacks.size()]);
            releaseCallbacks.clear();
        }
        // Without a recorded failure, a generic exception is passed.
        RuntimeException exception = failure != null ? failure
                : new IllegalStateException("USB retirement failed");
        for (ReleaseCallback2 callback : callbacks) {
            invokeReleaseCallback(callback, exception);
        }
    }

    public void completePendingCallbacks() {
        ReleaseCallback2[] callbacks;
        synchronized (lock) {
            // Does nothing until terminated. The list is copied and cleared under the lock, and
            // the callbacks run outside it.
            if (!terminated) return;
            callbacks = releaseCallbacks.toArray(
                    new ReleaseCallback2[releaseCallbacks.size()]);
            releaseCallbacks.clear();
        }
        for (ReleaseCallback2 callback : callbacks) invokeReleaseCallback(callback, null);
    }
}
