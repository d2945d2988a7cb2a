package app.broadcast;

/**
 * Keeps the audio output state of the last HDMI plug broadcast (MultiEventReceiver's
 * KIND_TRANSFER) and runs onChange when a broadcast reports a different one.
 */
public final class BroadcastStateListener {
    public BroadcastState state = BroadcastState.DEFAULT;
    public final Runnable onChange;

    public BroadcastStateListener(Runnable onChange) {
        this.onChange = onChange;
    }

    public static void onStateChanged(BroadcastStateListener listener, BroadcastState state) {
        if (state.equals(listener.state)) {
            return;
        }
        listener.state = state;
        listener.onChange.run();
    }
}
