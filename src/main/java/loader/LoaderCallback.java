package loader;

/** Hears a new network state (the NetworkMonitor's type code) on the thread it registered from. */
public interface LoaderCallback {

    void accept(int state);
}
