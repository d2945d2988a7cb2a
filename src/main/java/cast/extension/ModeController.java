/*
 * Holds a mode in which 0 is turned into 1. When an AudioWatchdog is attached, its state is the
 * mode of record: reads and writes take the watchdog's monitor, and a change bumps its mode epoch
 * and then notifies the listener's target outside that lock. Without one, the local volatile field
 * is used and a change clears the lease policy.
 */
package cast.extension;

/** Holds the discovery mode; delegates to the watchdog when one is attached. */
public final class ModeController {
    public volatile int mode;
    public final LeasePolicy policy; public final AudioWatchdog discovery;

    public ModeController(int initial, LeasePolicy policy, AudioWatchdog discovery) {
        this.mode = initial == 0 ? 1 : initial; this.policy = policy; this.discovery = discovery;
    }

    /**
     * No watchdog is attached, so every mode change clears the SessionDiagnostics policy.
     */
    public static ModeController createDefault() { return new ModeController(1, new SessionDiagnostics(10), null); }

    public final int currentMode() {
        AudioWatchdog discovery = this.discovery;
        // Reads under the same monitor setMode uses, so a state change and its epoch bump are seen
        // together.
        if (discovery != null) { synchronized (discovery) { return discovery.state; } }

        return mode;
    }

    public final boolean isNormal() { return currentMode() == 1; }

    public final void setMode(int newMode) {
        if (newMode == 0) newMode = 1;
        AudioWatchdog discovery = this.discovery;
        if (discovery != null) {
            LifecycleListener listener = null;
            synchronized (discovery) {
                if (discovery.state != newMode) {
                    discovery.state = newMode;
                    discovery.bumpModeEpoch();
                    listener = discovery.listener;
                }
            }
            // Notified outside the lock.
            if (listener != null) listener.target.refresh();
            // The local field is kept in step, but currentMode reads the watchdog while one is
            // attached.
            this.mode = newMode;
            return;
        }

        int old = mode; mode = newMode;
        // Setting the same mode again clears nothing.
        if (old != newMode) policy.clear();
    }
}
