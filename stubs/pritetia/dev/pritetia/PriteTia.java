/*
 * Stand-in for the dev.pritetia analytics SDK, which no registry serves. It records and sends
 * nothing; only the members that the project calls are here.
 */
package dev.pritetia;

public final class PriteTia {
    private PriteTia() {}

    /** A client that drops every event. */
    public static PriteTiaClient noop() {
        return new PriteTiaClient();
    }

    /** Starting needs the SDK's service; the stand-in hands back a client that drops events. */
    public static PriteTiaClient startWithKeyProvider(Object context, PriteTiaKeyProvider keyProvider) {
        return noop();
    }
}
