/*
 * Holds the split-audio ExoPlayer object together with its state, playing flag and release count.
 * It calls ExoPlayer and DefaultLoadControl methods by name through reflection. Reflection
 * failures are unwrapped and rethrown unchecked, so callers see the library's own exceptions,
 * except in getPositionMs, which turns any failure into -1. A release that fails blocks every
 * later release.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.content.Context;

import app.capability.BufferPolicy;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

///  Drives the split-audio ExoPlayer instance through reflection.
public final class SplitAudioPlayer {
    public final Context context;
    public final ClockSync owner;
    /**
     * Starts at 1, the same value that release restores.
     */
    public int state = 1;
    public boolean playing;
    public Object player;
    /**
     * Set only when a release call failed; while it is non-null, every later release throws.
     */
    public Object releasingPlayer;
    public long releaseCount;

    public SplitAudioPlayer(Context context, ClockSync owner) {
        this.context = context;
        this.owner = owner;
    }

    public static void logState(SplitAudioPlayer player) {
        int playerState = player.state;
        boolean playing = player.playing;
        long positionMs = player.getPositionMs();
        ClockSync owner = player.owner;
        String pos = "exo split-audio state=" + LegacyExoPlayer.stateName(playerState) + " playing=" + playing + " positionMs=" + positionMs;
        owner.session.log(pos);
    }
    public static void applyLoadControl(Object builder, BufferPolicy policy) {
        try {
            // A null policy falls back to BufferPolicy.DISABLED so that its durations can still be
            // read.
            if (policy == null) policy = BufferPolicy.DISABLED;
            Object loadControlBuilder = DefaultLoadControl.Builder.class.getConstructor().newInstance();
            // A non-null result from the setter replaces the builder; a null result keeps the
            // original one.
            Object configuredLoadControlBuilder = DefaultLoadControl.Builder.class
                    .getMethod("setBufferDurationsMs", int.class, int.class, int.class, int.class)
                    .invoke(loadControlBuilder,
                            policy.prefillMs,
                            policy.maxBufferMs,
                            policy.lowWatermarkMs,
                            policy.targetMs);
            if (configuredLoadControlBuilder != null) {
                loadControlBuilder = configuredLoadControlBuilder;
            }
            int reserveMs = policy.reserveMs;
            if (reserveMs > 0) {
                // Only a builder class that has setMinBufferFloorMs receives the reserve, and a
                // missing method is ignored. A reserve of zero or less skips the call.
                try {
                    Object reservedLoadControlBuilder = loadControlBuilder.getClass()
                            .getMethod("setMinBufferFloorMs", int.class)
                            .invoke(loadControlBuilder, reserveMs);
                    if (reservedLoadControlBuilder != null) {
                        loadControlBuilder = reservedLoadControlBuilder;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            Object loadControl = invokeNoArg(loadControlBuilder, "build");
            // The argument must be an ExoPlayer.Builder, because the method is looked up on that
            // class and invoked on it.
            ExoPlayer.Builder.class.getMethod("setLoadControl", LoadControl.class).invoke(builder, loadControl);
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }
    public static Object invokeNoArg(Object target, String methodName) {
        return invokeMethod(target, methodName, new Class[0], new Object[0]);
    }
    public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object[] arguments) {
        try {
            try {
                // getMethod finds only public methods, including inherited ones, on the target's
                // runtime class.
                Method method = target.getClass().getMethod(methodName, parameterTypes);
                return method.invoke(target, arguments);
            } catch (InvocationTargetException e) {
                // The invoked method's own exception replaces the reflection wrapper. A cause that
                // is not an Exception, such as an Error, is wrapped in IllegalStateException.
                Throwable cause = e.getCause() == null ? e : e.getCause();
                throw cause instanceof Exception ? (Exception) cause
                        : new IllegalStateException("Split audio ExoPlayer failed", cause);
            }
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }
    public final long getPositionMs() {
        // A missing player, a non-number result and any failure all give -1.
        if (player == null) return -1L;
        try {
            Object position = invokeNoArg(player, "getCurrentPosition");
            return position instanceof Number ? ((Number) position).longValue() : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }
    public final void release() {
        if (releasingPlayer != null) {
            throw new IllegalStateException("Previous split audio release completion unconfirmed");
        }
        // Counted before the release call, so failed releases are counted too.
        ++releaseCount;
        Object oldPlayer = player;
        // The fields are reset before release is attempted, so the state reads as released even if
        // the call fails.
        player = null;
        state = 1;
        playing = false;
        if (oldPlayer != null) {
            try {
                invokeNoArg(oldPlayer, "release");
            } catch (Throwable failure) {
                // The failed player is kept here, which makes every later release throw.
                releasingPlayer = oldPlayer;
                throw new IllegalStateException("Split audio release completion unconfirmed", failure);
            }
        }
    }

    /// Rethrows checked reflection failures unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is. The RuntimeException
        // return type only lets callers write throw rethrow(...) so the compiler sees the branch
        // end.
        throw (T) thrown;
    }
}
