package app.runtime.control;

import app.cache.net.ReceiverQueue;

/** The Play port used when no provider is registered: every command is unavailable. */
public final class PlayDefault implements PlayCapability {
    public static final PlayDefault INSTANCE = new PlayDefault();

    @Override
    public ReceiverQueue handle(RuntimeCommand command) {
        return ReceiverQueue.unavailable((RequestContext) command.data);
    }
}
