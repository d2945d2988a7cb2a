package app.cache.net;

/**
 * How the receiver is published right now, as ReceiverRuntime.getPublishInfo reports it from the
 * advertiser's PublishDescriptor: discovery mode, HTTP readiness, SSDP location, boot id, max age.
 */
public final class PublishInfo {
    public final String mode;
    public final boolean httpReady;
    public final String location;
    public final long bootId;
    public final long maxAgeSeconds;
    public final String detail;

    public PublishInfo(String mode, boolean httpReady, String location, long bootId, long maxAgeSeconds, String detail) {
        this.mode = mode;
        this.httpReady = httpReady;
        this.location = location;
        this.bootId = bootId;
        this.maxAgeSeconds = maxAgeSeconds;
        this.detail = detail;
    }
}
