// Stand-in for ExoPlayer's com.google.android.exoplayer2.video.VideoRendererEventListener (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.video;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

/** Told about a video renderer's events; every callback does nothing unless overridden. */
public interface VideoRendererEventListener {

    default void onVideoSizeChanged(VideoSize videoSize) {
    }

    default void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
    }

    /** onVideoDecoderReleased. */
    default void d(String decoderName) {
    }

    /** onVideoCodecError. */
    default void a(Exception error) {
    }

    /** The video renderer was disabled; counters holds its final decoder counts. */
    default void onVideoDisabled(DecoderCounters counters) {
    }
}
