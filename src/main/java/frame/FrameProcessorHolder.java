package frame;

/** The frame processor whose wait for a frame was interrupted (DispatchRunnable kind 23); its listener is told. */
public final class FrameProcessorHolder {
    public final FrameListenerHolder.Listener listener;

    public FrameProcessorHolder(FrameListenerHolder.Listener listener) {
        this.listener = listener;
    }
}
