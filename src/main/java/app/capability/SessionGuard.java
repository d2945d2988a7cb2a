package app.capability;

public final class SessionGuard implements SessionFlags {
    public final PlaybackSession session;
    public final long generation;
    public final SessionFlags modeCheck;
    public final int byteCount;

    public SessionGuard(PlaybackSession playbackSession, long j, SessionFlags SessionToken, int i) {
        this.session = playbackSession;
        this.generation = j;
        this.modeCheck = SessionToken;
        this.byteCount = i;
    }

    @Override
    public final boolean isReady() {
        // Like GuardedCheck, but it relies on modeCheck.isStarted and also needs playbackStage to
        // equal byteCount. The mode is compared by reference.
        return this.session.mediaGeneration == this.generation && this.session.playbackMode == this.modeCheck && this.modeCheck.isStarted() && this.session.playbackStage == this.byteCount;
    }

    @Override
    public final boolean isStarted() {
        return isReady();
    }
}
