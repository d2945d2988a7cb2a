package control;

/**
 * How many of a selection's locations and tracks exist and how many are excluded right now
 * (LegacyMediaUtils.buildTrackStatus), for picking a fallback after a load error.
 */
public final class TrackStatus {
    public final int locationCount;
    public final int excludedLocationCount;
    public final int trackCount;
    public final int excludedTrackCount;
    public final int kind;

    public TrackStatus(int locationCount, int excludedLocationCount, int trackCount, int excludedTrackCount, int kind) {
        this.locationCount = locationCount;
        this.excludedLocationCount = excludedLocationCount;
        this.trackCount = trackCount;
        this.excludedTrackCount = excludedTrackCount;
        this.kind = kind;
    }
}
