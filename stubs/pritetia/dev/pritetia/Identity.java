/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

public final class Identity {
    public final String anonymousId;
    public final String deviceId;
    public final String userId;

    public Identity(String anonymousId, String deviceId, String userId) {
        this.anonymousId = anonymousId;
        this.deviceId = deviceId;
        this.userId = userId;
    }
}
