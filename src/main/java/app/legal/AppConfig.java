package app.legal;

import app.update.ReceiverEnvironment;

/**
 * The legal policy of one product release: where it is published (productDomain), the release
 * it belongs to (buildTag), the revision users must have accepted, and the app it covers.
 */
public final class AppConfig {
    public final String productDomain;
    public final String buildTag;
    public final String requiredRevision;
    public final HandshakeRequest request;
    public final String appId;
    public final String platform;
    public final String channel;

    public AppConfig(String origin, String release, String revision, HandshakeRequest request) {
        this.productDomain = origin == null ? "" : origin;
        this.buildTag = release == null ? "" : release;
        this.requiredRevision = revision == null ? "" : revision;
        this.request = request;
        this.appId = ReceiverEnvironment.getAppId();
        this.platform = ReceiverEnvironment.platform();
        this.channel = ReceiverEnvironment.analyticsChannelId();
    }
}
