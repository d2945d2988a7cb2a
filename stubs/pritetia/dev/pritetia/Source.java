/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

public final class Source {
    public final String appId;
    public final String product;
    public final String sdkName;
    public final String sdkVersion;
    public final String environment;
    public final String platform;
    public final String appVersion;

    public Source(String appId, String product, String sdkName, String sdkVersion, String environment,
            String platform, String appVersion) {
        this.appId = appId;
        this.product = product;
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.environment = environment;
        this.platform = platform;
        this.appVersion = appVersion;
    }
}
