/*
 * Builds ExoPlayer objects through reflection. buildLoadControl assembles a DefaultLoadControl
 * through its Builder with buffer durations and an optional floor. buildMediaItem calls
 * MediaItem.fromUri through a cached Method. Failures are rethrown unchecked by sneakyThrow, and
 * the ClockSync owner is used only to log an unsupported floor setting.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;

import player.legacy.LegacyPlayerUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Reflective construction helpers for optional ExoPlayer APIs. */
public final class PlayerFactory {
    public final Context appContext;
    public final ClockSync owner;
    public Constructor bufferBuilderConstructor;
    public Class bufferBuilderClass;
    public Class mediaItemClass;
    /**
     * Cached static fromUri method; it is set to null whenever mediaItemClass is reset.
     */
    public Method fromUriMethod;
    public Class mediaSourceClass;
    public Method mediaSourceMethod;

    public PlayerFactory(final Context context, final ClockSync owner) {
        this.appContext = context.getApplicationContext();
        this.owner = owner;
    }

    /**
     * Durations go to setBufferDurationsMs in the order min, max, for playback, for rebuffer. A
     * non-null value returned by a setter replaces the current builder, so setters that return the
     * builder and setters that return nothing both work. The floor is applied only when positive.
     */
    public Object buildLoadControl(final int minBufferMs, final int maxBufferMs, final int bufferForPlaybackMs, final int bufferForRebufferMs, final int minBufferFloorMs) {
        try {
            Class loadBuilder;
            Object builder = null;
            loadBuilder = Class.forName("com.google.android.exoplayer2.DefaultLoadControl$Builder");
            builder = loadBuilder.getConstructor(new Class[0]).newInstance(new Object[0]);
            final Object durationBuilder = loadBuilder.getMethod("setBufferDurationsMs", Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
                    .invoke(builder, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs);
            if (durationBuilder != null) builder = durationBuilder;
            // A missing setMinBufferFloorMs is skipped without a log. Any other failure from it is
            // logged when an owner exists, and the build still goes ahead.
            if (builder != null && minBufferFloorMs > 0) try {
                final Object floorBuilder = builder.getClass().getMethod("setMinBufferFloorMs", Integer.TYPE).invoke(builder, minBufferFloorMs);
                if (floorBuilder != null) builder = floorBuilder;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable error) {
                if (owner != null)
                    owner.session.logMessage("exo loadControl minBufferFloor unsupported reason=".concat(LegacyPlayerUtils.describeError(error)));
            }
            return builder.getClass().getMethod("build", new Class[0]).invoke(builder, new Object[0]);
        } catch (Throwable error) {
            // Any failure, including a missing Builder class, is rethrown with its original type.
            throw sneakyThrow(error);
        }
    }

    public Object buildMediaItem(final Uri uri) {
        try {
            // The class is reset to MediaItem when unset or not named as ExoPlayer's MediaItem,
            // which also clears the cached method so it is looked up again.
            if (this.mediaItemClass == null || !this.mediaItemClass.getName().equals("com.google.android.exoplayer2.MediaItem")) {
                String mediaId = MediaItem.DEFAULT_MEDIA_ID;
                this.mediaItemClass = MediaItem.class;
                this.fromUriMethod = null;
            }
            if (this.fromUriMethod == null)
                this.fromUriMethod = this.mediaItemClass.getMethod("fromUri", new Class[]{Uri.class});
            // fromUri is static, so it is invoked with a null receiver.
            return this.fromUriMethod.invoke((Object) null, new Object[]{uri});
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Rethrows checked reflection failures without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the original Throwable is thrown unchanged.
        // The declared RuntimeException return never happens; it only lets callers write throw.
        throw (T) thrown;
    }
}
