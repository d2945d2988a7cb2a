/*
 * Pairs a ReceiverRuntime with its LAN endpoint and implements MirrorProvider by passing each call
 * straight to that runtime. MirrorSession reads both fields for availability, address and session
 * creation.
 */
package app.mirror;

import app.cache.net.ExternalMirrorSession;
import app.cache.net.LanEndpoint;
import app.cache.net.MirrorProvider;
import app.cache.net.ReceiverRuntime;

public final class ReceiverContext implements MirrorProvider {

    public final ReceiverRuntime runtime;
    public final LanEndpoint deviceInfo;

    public ReceiverContext(ReceiverRuntime runtime, LanEndpoint deviceInfo) {
        this.runtime = runtime;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final boolean isAvailable() {
        return runtime.isAvailable();
    }

    @Override
    public final ExternalMirrorSession openSession(String title) {
        return runtime.openSession(title);
    }
}
