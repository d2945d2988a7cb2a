package app.runtime.control;

import app.cache.net.ReceiverQueue;

/** A port provider: answers the runtime commands addressed to its capability. */
public interface CapabilityModule {
    ReceiverQueue handle(RuntimeCommand command);
}
