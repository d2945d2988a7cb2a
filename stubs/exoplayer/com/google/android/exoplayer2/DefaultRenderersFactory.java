// Stand-in for ExoPlayer's com.google.android.exoplayer2.DefaultRenderersFactory (no registry serves ExoPlayer, and
// this tree uses a modified build of it): only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Makes a player's renderers. Subclasses supply the audio sink through {@link #a}; the stand-in
 * player decodes nothing, so the base class builds no sink of its own.
 */
public class DefaultRenderersFactory {

    public final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    /** buildAudioSink: the sink audio renderers write to; null when the factory has none. */
    public Object a(Context context, boolean enableDecoderFallback, boolean enableFloatOutput, boolean enableDownmixOutput) {
        return null;
    }
}
