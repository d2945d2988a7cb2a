package app.runtime.control;

import app.cache.net.ReceiverQueue;

/** The Party port used when no provider is registered: every command is unavailable. */
public final class PartyDefault implements PartyCapability {
    public static final PartyDefault INSTANCE = new PartyDefault();

    @Override
    public ReceiverQueue handle(RuntimeCommand command) {
        return ReceiverQueue.unavailable((RequestContext) command.data);
    }
}
