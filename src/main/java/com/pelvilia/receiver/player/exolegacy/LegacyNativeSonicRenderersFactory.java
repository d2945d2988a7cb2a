/*
 * Overrides the renderers factory's audio output hook so that each audio output carries a
 * PlaybackAdapter processor chain along with the requested decoder fallback, float output and
 * downmix settings.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.content.Context;

import audio.AudioOutput;
import audio.AudioOutputBuilder;

import app.playback.PlaybackAdapter;

import com.google.android.exoplayer2.DefaultRenderersFactory;

final class LegacyNativeSonicRenderersFactory extends DefaultRenderersFactory {
    public LegacyNativeSonicRenderersFactory(Context context) {
        super(context);
    }

    @Override
    public final AudioOutput a(Context context,
        boolean enableDecoderFallback,
        boolean enableFloatOutput,
        boolean enableDownmixOutput) {
        AudioOutputBuilder builder = new AudioOutputBuilder(context);
        builder.enableDecoderFallback = enableDecoderFallback;
        builder.enableFloatOutput = enableFloatOutput;
        builder.downmixMode = enableDownmixOutput ? 1 : 0;
        // A new adapter is built for every audio output this factory creates.
        builder.processorChain = new PlaybackAdapter(14);
        return new AudioOutput(builder);
    }
}
