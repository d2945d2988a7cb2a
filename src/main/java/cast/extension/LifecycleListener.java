package cast.extension;

/**
 * Lets directed discovery tell the DLNA service owner that the discovery mode or network scope
 * changed or that a phone was paired, so it re-announces and refreshes its health.
 */
public final class LifecycleListener {
    public final PlayerHandle target;

    public LifecycleListener(PlayerHandle target) {
        this.target = target;
    }
}
