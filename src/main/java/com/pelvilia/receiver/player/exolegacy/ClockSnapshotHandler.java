/*
 * Records media-clock snapshots delivered through a dynamic proxy into the player's shared clock
 * state. Calls declared by Object are delegated to ClockSync.proxyObjectMethod. Any other call
 * acts only when ReceiverSupport.isPositionReached accepts this handler's session id against the
 * player's active session id and the method is named onMediaClockSnapshot. Each accepted snapshot
 * is copied field by field under the owner's clock lock, and then either feeds or resets the drift
 * estimator. The live catch-up lag check runs after the lock is released.
 */
package com.pelvilia.receiver.player.exolegacy;

import com.google.android.exoplayer2.C;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;

public final class ClockSnapshotHandler implements InvocationHandler {

    public final LegacyExoPlayer player;
    /**
     * Session this handler was created for; it is compared with the player's current
     * activeSessionId on every call, so snapshots arriving for another session are ignored.
     */
    public final long sessionId;

    public ClockSnapshotHandler(LegacyExoPlayer player, long sessionId) {
        this.player = player;
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods such as equals, hashCode and toString are answered here, whatever the
        // session state, so the proxy still behaves as an ordinary object.
        if (method.getDeclaringClass() == Object.class) {
            return ClockSync.proxyObjectMethod(proxy, method, args);
        }
        if (ReceiverSupport.isPositionReached(this.sessionId, this.player.activeSessionId) && "onMediaClockSnapshot".equals(method.getName())) {
            ClockSync session = this.player.mediaClockSync;
            // The snapshot is the first argument; when it is missing or null, nothing is recorded
            // and the lag check does not run.
            Object snapshot = LegacyPlayerUtils.getOrNull(0, args);
            if (snapshot != null) {
                Object monitor = session.owner.clockLock;
                // Every field is written inside one synchronized block, so another holder of
                // clockLock never sees a half-updated snapshot.
                synchronized (monitor) {
                    session.owner.clockSnapshotCount = session.owner.clockSnapshotCount + 1;
                    session.owner.clockSnapshotRealtimeMs = Math.max(0L, LegacyPlayerUtils.readLongField(0L, snapshot, "elapsedRealtimeMs"));
                    // C.TIME_UNSET marks an unknown time and is the default when a field is absent.
                    session.owner.mediaClockPositionUs = LegacyPlayerUtils.readLongField(C.TIME_UNSET, snapshot, "mediaClockPositionUs");
                    session.owner.clockSource = LegacyPlayerUtils.readIntField(0, snapshot, "clockSource");
                    session.owner.audioRendererPresent = LegacyPlayerUtils.readBooleanField(snapshot, "audioRendererPresent");
                    session.owner.audioRendererReady = LegacyPlayerUtils.readBooleanField(snapshot, "audioRendererReady");
                    session.owner.audioRendererEnded = LegacyPlayerUtils.readBooleanField(snapshot, "audioRendererEnded");
                    session.owner.audioClockPositionUs = LegacyPlayerUtils.readLongField(C.TIME_UNSET, snapshot, "audioClockPositionUs");
                    long lastAdvancedMs = LegacyPlayerUtils.readLongField(C.TIME_UNSET, snapshot, "audioClockLastAdvancedElapsedRealtimeMs");
                    // TIME_UNSET is kept as is, and any other negative value is clamped to zero;
                    // for example, -5 is stored as 0.
                    session.owner.audioClockLastAdvancedRealtimeMs = lastAdvancedMs == C.TIME_UNSET ? C.TIME_UNSET : Math.max(0L, lastAdvancedMs);
                    long stalledForMs = LegacyPlayerUtils.readLongField(C.TIME_UNSET, snapshot, "audioClockStalledForMs");
                    session.owner.audioClockStalledForMs = stalledForMs == C.TIME_UNSET ? C.TIME_UNSET : Math.max(0L, stalledForMs);
                    session.owner.clockPlaybackSpeed = LegacyPlayerUtils.readFloatField(snapshot, "playbackSpeed", "getPlaybackSpeed");
                    // When no frame has been rendered yet (lastRenderMs <= 0), Long.MAX_VALUE
                    // makes the 2000 ms freshness test below fail. For example, a snapshot at
                    // 10500 with a last render at 9000 gives 1500, which passes.
                    long sinceLastFrameMs = session.owner.lastRenderMs > 0 ? Math.max(0L, session.owner.clockSnapshotRealtimeMs - session.owner.lastRenderMs) : Long.MAX_VALUE;
                    // The estimator receives a sample only when all of these hold: clock sync is
                    // enabled and supported, the stream is RTSP, latencyMode and clockSource both
                    // equal 2, playback is running, at least one frame was rendered within 2000
                    // ms, audio output has started, the audio renderer is present, ready and not
                    // ended, and the media clock position is known.
                    if (session.owner.clockSyncEnabled && session.owner.clockSyncSupported && session.owner.rtsp && session.owner.latencyMode == 2 && session.owner.playing && (session.owner.renderedFrameCount > 0) && session.owner.audioOutputStarted && sinceLastFrameMs <= 2000L && session.owner.clockSource == 2 && session.owner.audioRendererPresent && session.owner.audioRendererReady && !session.owner.audioRendererEnded && session.owner.mediaClockPositionUs != C.TIME_UNSET) {
                        session.owner.clockDriftEstimator.update(session.owner.clockSnapshotRealtimeMs, session.owner.mediaClockPositionUs);
                    } else {
                        // A single failing condition resets the estimator instead of updating it.
                        session.owner.clockDriftEstimator.reset();
                    }
                }
                // Runs outside clockLock, once for each recorded snapshot.
                session.owner.liveCatchup.checkMediaClockLag();
            }
            LegacyPlayerUtils.getOrNull(0, args);
        }
        return null;
    }
}
