package gate;

/**
 * A gate that posted player work checks before it runs (GuardedRunnable); work finding it closed
 * is dropped.
 */
public final class RunGate {
    public volatile boolean open = true;

    public boolean isOpen() {
        return open;
    }
}
