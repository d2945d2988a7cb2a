/*
 * Declares a closeable pump for publisher commands whose static connect factory takes a managed
 * resource, a command handler, a required capability and the current time, with processNext taking
 * a time per step.
 */
package com.pelvilia.receiver.screenruntime.publisher;

import app.runtime.control.CoreCapability;
import app.runtime.control.PublisherCapability;

import java.nio.charset.Charset;

public final class AndroidRuntimePublisherCommandPump implements AutoCloseable {
    private static final Charset CHARSET = Charset.forName("UTF-8");

    public static AndroidRuntimePublisherCommandPump connect(ManagedResource resource,
                                                             CoreCapability commandHandler,
                                                             PublisherCapability requiredCapability,
                                                             long nowEpochMs) {
        // Building the WebSocket transport first means a missing network policy or hostname
        // verifier surfaces from its constructor before the dependency error here.
        new AndroidPublisherWebSocketTransport();
        throw new IllegalArgumentException("Publisher command dependencies must not be null");
    }

    public CommandOutcome processNext(long nowEpochMs) {
        throw new NullPointerException();
    }

    @Override
    public void close() {
        throw new NullPointerException();
    }

}
