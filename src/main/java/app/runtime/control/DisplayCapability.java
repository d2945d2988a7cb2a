package app.runtime.control;

import app.cache.net.ReceiverQueue;

public interface DisplayCapability extends CapabilityModule {
    /** Answers every command as unavailable; used when no provider is registered. */
    DisplayCapability UNAVAILABLE = new DisplayCapability() {
        @Override
        public ReceiverQueue handle(RuntimeCommand command) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }
    };
}
