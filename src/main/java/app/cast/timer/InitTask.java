package app.cast.timer;

import java.util.concurrent.atomic.AtomicReference;

/**
 * One session_init, probed and applied on the overlay's main thread for a waiting caller
 * (EncryptedPayload.handleSessionInit): the probe is stored in result as soon as it is known, so a
 * caller that stops waiting can still report it, and applied tells whether the overlay took it.
 */
public final class InitTask implements Runnable {
    public final PointerOverlayView view;
    public final SessionConfig config;
    public final SessionStreamReader init;
    public final AtomicReference result;
    public volatile PositionedLabel probe;
    public volatile boolean applied;

    public InitTask(PointerOverlayView view, SessionConfig config, SessionStreamReader init, AtomicReference result) {
        this.view = view;
        this.config = config;
        this.init = init;
        this.result = result;
    }

    /** Whether the probe found the overlay not yet laid out. */
    public boolean foundUnmeasured() {
        PositionedLabel current = probe;
        return current != null && "overlay_unmeasured".equals(current.text);
    }

    @Override
    public void run() {
        PositionedLabel current = view.probeMapping(config, init);
        probe = current;
        result.set(current);
        applied = view.applyMappingProbe(config, init, current);
    }
}
