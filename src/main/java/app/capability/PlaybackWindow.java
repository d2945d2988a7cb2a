package app.capability;

public final class PlaybackWindow {
    public static final PlaybackWindow DEFAULT = new PlaybackWindow(1, 0, 0, 0);
    public final long startPositionUs;
    public final int repeatCount;
    public final long windowDurationUs;

    public PlaybackWindow(int repeatCount2, long startPositionUs2, long negativeToZero, long defaultDurationUs) {
        this.startPositionUs = startPositionUs2;
        // A repeat count of 0 is stored as 1. Negative window durations are clamped to 0.
        this.repeatCount = repeatCount2 == 0 ? 1 : repeatCount2;
        this.windowDurationUs = Math.max(0, negativeToZero);
        Math.max(this.windowDurationUs, defaultDurationUs);
    }
}
