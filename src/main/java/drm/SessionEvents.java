package drm;

/** Where a DRM session's events are sent (the listener and the window and period they belong to). */
public final class SessionEvents {

    public final int windowIndex;

    public SessionEvents(int windowIndex) {
        this.windowIndex = windowIndex;
    }
}
