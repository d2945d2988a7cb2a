// Stand-in for ExoPlayer's com.google.android.exoplayer2.audio.AudioRendererEventListener (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

/** Told about an audio renderer's events; every callback does nothing unless overridden. */
public interface AudioRendererEventListener {

    default void onAudioInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
    }

    /** onAudioDecoderReleased. */
    default void i(String decoderName) {
    }

    /** The audio renderer was disabled; counters holds its final decoder counts. */
    default void onAudioDisabled(DecoderCounters counters) {
    }

    /** The audio sink failed (the renderer recovers or reports it on its own). */
    default void onAudioSinkError(Exception audioSinkError) {
    }
}
