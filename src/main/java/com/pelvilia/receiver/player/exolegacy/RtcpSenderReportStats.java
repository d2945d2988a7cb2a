package com.pelvilia.receiver.player.exolegacy;

/** The last RTCP sender report seen on the RTSP session, with the number of reports so far. */
public final class RtcpSenderReportStats {
    public long reportCount;
    public int trackId;
    public long ssrc;
    public long rtpTimestamp;
    public long ntpTimeMs;
    public long rawNtpSeconds;
    public long rawNtpFraction;
    public long receivedElapsedRealtimeMs;
    public String transportMode = "";
    public long clockRate;
    public long packetCount;
    public long octetCount;

    public void record(int trackId, long ssrc, long rtpTimestamp, long ntpTimeMs, long rawNtpSeconds,
            long rawNtpFraction, long receivedElapsedRealtimeMs, String transportMode, long clockRate,
            long packetCount, long octetCount) {
        this.reportCount++;
        this.trackId = trackId;
        this.ssrc = ssrc;
        this.rtpTimestamp = rtpTimestamp;
        this.ntpTimeMs = ntpTimeMs;
        this.rawNtpSeconds = rawNtpSeconds;
        this.rawNtpFraction = rawNtpFraction;
        this.receivedElapsedRealtimeMs = receivedElapsedRealtimeMs;
        this.transportMode = transportMode == null ? "" : transportMode;
        this.clockRate = clockRate;
        this.packetCount = packetCount;
        this.octetCount = octetCount;
    }
}
