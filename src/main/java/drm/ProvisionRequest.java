package drm;

/** A provisioning request: its body and URL. */
public final class ProvisionRequest {

    public final byte[] data;

    public final String defaultUrl;

    public ProvisionRequest(byte[] data, String defaultUrl) {
        this.data = data;
        this.defaultUrl = defaultUrl;
    }
}
