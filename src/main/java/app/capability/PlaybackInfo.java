package app.capability;

import report.PositionReport;

/**
 * The session's last published playback facts: the media, its position report and the names of
 * the live mode, buffer profile and transport strategy then in force.
 */
public final class PlaybackInfo {
    public static final PlaybackInfo EMPTY = new PlaybackInfo(null,
            new PositionReport(0L, 0L, 0L, -1L, -1L, SeekSource.UNKNOWN), "", "", "");

    public final MediaSource2 media;
    public final PositionReport report;
    public final String liveMode;
    public final String bufferProfile;
    public final String transportStrategy;

    public PlaybackInfo(MediaSource2 media, PositionReport report, String liveMode, String bufferProfile,
            String transportStrategy) {
        this.media = media;
        this.report = report;
        this.liveMode = liveMode;
        this.bufferProfile = bufferProfile;
        this.transportStrategy = transportStrategy;
    }
}
