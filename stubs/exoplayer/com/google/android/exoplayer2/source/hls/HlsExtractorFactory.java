// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.HlsExtractorFactory (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import app.cache.media.ExtractorHolder;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import input.BufferedExtractorInput;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Picks the extractor for one HLS media segment. */
public interface HlsExtractorFactory {

    /**
     * The extractor for the segment at uri, from the playlist's format, the muxed caption formats,
     * the timestamp adjuster, the response headers and a peekable input at the segment's start.
     */
    ExtractorHolder createExtractor(Uri uri, Format format, List muxedCaptionFormats, TimestampAdjuster timestampAdjuster,
            Map responseHeaders, BufferedExtractorInput input) throws IOException;
}
