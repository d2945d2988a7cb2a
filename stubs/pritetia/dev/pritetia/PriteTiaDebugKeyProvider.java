/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

public final class PriteTiaDebugKeyProvider implements PriteTiaKeyProvider {
    public final String keyId;
    public final byte[] key;
    public final boolean production;

    public PriteTiaDebugKeyProvider(String keyId, byte[] key, boolean production) {
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("key must be 32 bytes");
        }
        this.keyId = keyId;
        this.key = key.clone();
        this.production = production;
    }
}
