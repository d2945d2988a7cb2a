package app.runtime.control;

import app.cache.net.ReceiverQueue;

public interface MediaCapability extends CapabilityModule {
    /** Answers every command as unavailable; used when no provider is registered. */
    MediaCapability UNAVAILABLE = new MediaCapability() {
        @Override
        public ReceiverQueue handle(RuntimeCommand command) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }
    };
}
