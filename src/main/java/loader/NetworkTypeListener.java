package loader;

/** Told when the device's network type changes (the NetworkMonitor's type codes). */
public interface NetworkTypeListener {

    void onNetworkTypeChanged(int networkType);
}
