package app.cast.timer;

/** Supplies the player's media clock to the pointer overlay. */
public interface TimingProvider {
    /** The provider used while no player is attached: the clock is off. */
    TimingProvider DEFAULTS2 = () -> SyncWindow.DISABLED;

    SyncWindow getDisplaySyncSnapshot();
}
