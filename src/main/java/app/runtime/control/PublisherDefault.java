package app.runtime.control;

import app.cache.net.ReceiverQueue;

/** The Publisher port used when no provider is registered: every command is unavailable. */
public final class PublisherDefault implements PublisherCapability {
    public static final PublisherDefault INSTANCE = new PublisherDefault();

    @Override
    public ReceiverQueue handle(RuntimeCommand command) {
        return ReceiverQueue.unavailable((RequestContext) command.data);
    }
}
