package app.command;

import app.cache.net.ReceiverRuntime;
import app.cast.CastReceiver;

/**
 * A settings change queued on the runtime's task runner with the receiver and value captured
 * under the runtime lock. Kind 1 gives the running receiver its new device name.
 */
public final class RuntimeCommand implements Runnable {
    public final int kind;
    public final ReceiverRuntime runtime;
    public final CastReceiver receiver;
    public final String value;

    public RuntimeCommand(int kind, ReceiverRuntime runtime, CastReceiver receiver, String value) {
        this.kind = kind;
        this.runtime = runtime;
        this.receiver = receiver;
        this.value = value;
    }

    @Override
    public void run() {
        // Without a running receiver the new name waits in the runtime config for the next start.
        if (receiver != null) {
            receiver.setDeviceName(value);
        }
    }
}
