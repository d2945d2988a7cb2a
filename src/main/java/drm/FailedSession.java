package drm;

/** A DRM session that failed before it opened, with the failure. */
public final class FailedSession implements ProtectedSession {

    public final Exception error;

    public FailedSession(Exception error) {
        this.error = error;
    }
}
