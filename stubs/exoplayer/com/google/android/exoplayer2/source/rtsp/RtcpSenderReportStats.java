// Stand-in for the RTSP diagnostics of the modified ExoPlayer build this tree uses (no registry serves it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.rtsp;

/** An RTCP sender report received on a channel. */
public final class RtcpSenderReportStats {

    public final int channelId;
    public final long senderSsrc;
    public final long rtpTimestamp;
    public final long ntpTimeMs;
    public final long ntpSeconds;
    public final long ntpFraction;
    public final long receivedTimeMs;
    public final int endTimeUs;
    public final int trackId;
    public final long senderPacketCount;
    public final long senderOctetCount;

    public RtcpSenderReportStats(int channelId, long senderSsrc, long rtpTimestamp, long ntpTimeMs, long ntpSeconds, long ntpFraction, long receivedTimeMs, int endTimeUs, int trackId, long senderPacketCount, long senderOctetCount) {
        this.channelId = channelId;
        this.senderSsrc = senderSsrc;
        this.rtpTimestamp = rtpTimestamp;
        this.ntpTimeMs = ntpTimeMs;
        this.ntpSeconds = ntpSeconds;
        this.ntpFraction = ntpFraction;
        this.receivedTimeMs = receivedTimeMs;
        this.endTimeUs = endTimeUs;
        this.trackId = trackId;
        this.senderPacketCount = senderPacketCount;
        this.senderOctetCount = senderOctetCount;
    }
}
