package drm;

/** Told about events of a DRM scheme (key and provisioning requests). */
public interface DrmEventCallback {
}
