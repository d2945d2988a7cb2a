package drm;

/** An open DRM session. */
public interface ProtectedSession {
}
