package app.runtime.control;

import app.cache.net.ReceiverQueue;

public interface PresentationCapability extends CapabilityModule {
    /** Answers every command as unavailable; used when no provider is registered. */
    PresentationCapability UNAVAILABLE = new PresentationCapability() {
        @Override
        public ReceiverQueue handle(RuntimeCommand command) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }
    };
}
