// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.ProgressiveMediaExtractor (ExoPlayer is not served by any
// registry here): only the members this project calls, written from its callers.
package com.google.android.exoplayer2.source;

/** Extracts the media of a progressive source (app.playback.PlaybackAdapter's extractors-factory role). */
public interface ProgressiveMediaExtractor {

    /** Creates an extractor for each progressive load (e = createProgressiveMediaExtractor). */
    interface Factory {
        ProgressiveMediaExtractor e();
    }
}
