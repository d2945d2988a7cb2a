package drm;

/** A key request for a license server: its body and URL. */
public final class KeyRequest {

    public final byte[] data;

    public final String licenseServerUrl;

    public KeyRequest(byte[] data, String licenseServerUrl) {
        this.data = data;
        this.licenseServerUrl = licenseServerUrl;
    }
}
