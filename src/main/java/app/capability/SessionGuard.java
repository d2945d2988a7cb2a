package app.capability;

public final class SessionGuard implements IosUsbDevices {
    public final PlaybackSession session;
    public final long generation;
    public final IosUsbDevices modeCheck;
    public final int byteCount;

    public SessionGuard(PlaybackSession playbackSession, long j, IosUsbDevices SessionToken, int i) {
        this.session = playbackSession;
        this.generation = j;
        this.modeCheck = SessionToken;
        this.byteCount = i;
    }

    @Override
    public final boolean isValid() {
        // Like GuardedCheck, but it relies on modeCheck.isUsable and also needs playbackStage to
        // equal byteCount. The mode is compared by reference.
        return this.session.mediaGeneration == this.generation && this.session.playbackMode == this.modeCheck && this.modeCheck.isUsable() && this.session.playbackStage == this.byteCount;
    }

    @Override
    public final boolean isUsable() {
        return isValid();
    }
}
