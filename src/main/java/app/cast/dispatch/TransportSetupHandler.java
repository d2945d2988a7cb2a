package app.cast.dispatch;

/** Answers a track's SETUP: PlayerTaskRunnable kind 3 wires the negotiated session into its binding. */
public final class TransportSetupHandler {

    public final TransportBinding binding;

    public TransportSetupHandler(TransportBinding binding) {
        this.binding = binding;
    }
}
