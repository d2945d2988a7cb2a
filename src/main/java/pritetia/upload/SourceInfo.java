/*
 * Describes the sending app: app id, product, SDK name, SDK version and environment. Each value
 * goes through ReceiverSupport.requireNonEmpty in declaration order, so the first failing check
 * stops construction and later values are not checked.
 */
package pritetia.upload;

import receiver.support.ReceiverSupport;

public final class SourceInfo {
  public final String appId;
  public final String product;
  public final String sdkName;
  public final String sdkVersion;
  public final String environment;

  public SourceInfo(
      String appId, String product, String sdkName, String sdkVersion, String environment) {
    ReceiverSupport.requireNonEmpty(appId, "source.appId");
    this.appId = appId;
    ReceiverSupport.requireNonEmpty(product, "source.product");
    this.product = product;
    ReceiverSupport.requireNonEmpty(sdkName, "source.sdkName");
    this.sdkName = sdkName;
    ReceiverSupport.requireNonEmpty(sdkVersion, "source.sdkVersion");
    this.sdkVersion = sdkVersion;
    ReceiverSupport.requireNonEmpty(environment, "source.environment");
    this.environment = environment;
  }

}
