package media;

/** How a frame sink is set up: where it renders and what listener hears of its frames. */
public final class FrameConfig {

    public final FrameListener listener;

    public FrameConfig(FrameListener listener) {
        this.listener = listener;
    }
}
