// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.RtspFeedbackListener (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

public interface RtspFeedbackListener {
}
