// Stand-in for the RTSP policies of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/**
 * When an RTSP source drops a backlogged RTP reordering queue (too deep, too old or spanning too
 * long) and whether it signals that the media period needs recovery.
 */
public final class RtspBacklogRecoveryPolicy {

    /** Recovery off. */
    public static final RtspBacklogRecoveryPolicy DISABLED = new RtspBacklogRecoveryPolicy(false, false, 0, 0L, 0L);

    public final boolean rtpReorderBacklogRecoveryEnabled;
    public final boolean mediaPeriodRecoverySignalEnabled;
    public final int maxRtpReorderQueueDepth;
    public final long maxRtpReorderQueueAgeMs;
    public final long maxRtpReorderQueueSpanMs;

    public RtspBacklogRecoveryPolicy(boolean rtpReorderBacklogRecoveryEnabled, boolean mediaPeriodRecoverySignalEnabled,
            int maxRtpReorderQueueDepth, long maxRtpReorderQueueAgeMs, long maxRtpReorderQueueSpanMs) {
        this.rtpReorderBacklogRecoveryEnabled = rtpReorderBacklogRecoveryEnabled;
        this.mediaPeriodRecoverySignalEnabled = mediaPeriodRecoverySignalEnabled;
        this.maxRtpReorderQueueDepth = maxRtpReorderQueueDepth;
        this.maxRtpReorderQueueAgeMs = maxRtpReorderQueueAgeMs;
        this.maxRtpReorderQueueSpanMs = maxRtpReorderQueueSpanMs;
    }

    public boolean isEnabled() {
        return rtpReorderBacklogRecoveryEnabled || mediaPeriodRecoverySignalEnabled;
    }

    public boolean isRtpReorderBacklogRecoveryEnabled() {
        return rtpReorderBacklogRecoveryEnabled;
    }

    public boolean isMediaPeriodRecoverySignalEnabled() {
        return mediaPeriodRecoverySignalEnabled;
    }
}
