package app.runtime.control;

import app.cache.net.ReceiverQueue;

public interface InteractionCapability extends CapabilityModule {
    /** Answers every command as unavailable; used when no provider is registered. */
    InteractionCapability UNAVAILABLE = new InteractionCapability() {
        @Override
        public ReceiverQueue handle(RuntimeCommand command) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }
    };
}
