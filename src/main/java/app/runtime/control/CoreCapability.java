package app.runtime.control;

import app.cache.net.ReceiverQueue;

/** The Runtime Core port: commands plus BusinessSession snapshots. */
public interface CoreCapability extends CapabilityModule {
    /** Answers every command as unavailable and every snapshot as EMPTY. */
    CoreCapability UNAVAILABLE = new CoreCapability() {
        @Override
        public ReceiverQueue handle(RuntimeCommand command) {
            return ReceiverQueue.unavailable((RequestContext) command.data);
        }

        @Override
        public BusinessSession readSnapshot(String businessSessionId) {
            return BusinessSession.EMPTY;
        }
    };

    BusinessSession readSnapshot(String businessSessionId);
}
