package app.cache.net;

import app.cast.IdSequence;
import app.cast.ReceiverReadiness;
import app.cast.StatusSnapshot;

/**
 * The receiver runtime's resolved state (CastStateMapper.resolveAvailability): the player status,
 * the admission it gives senders, the DLNA service health, the inputs it was resolved from, the
 * session state, the publisher statistics and the playback shell.
 */
public final class PlaybackEvent {
    public final IdSequence status;
    public final ReceiverReadiness admission;
    public final StatusSnapshot health;
    public final boolean launchRequested;
    public final boolean autoLaunchAllowed;
    public final boolean overlayAllowed;
    public final boolean networkAvailable;
    public final boolean alreadyConnected;
    public final boolean ready;
    public final ReceiverState state;
    public final SessionStats stats;
    public final SessionState shell;
    /** The player screen's state: the state's overlay, or the default one while there is no state yet. */
    public final PlaybackError error;

    public PlaybackEvent(IdSequence status, ReceiverReadiness admission, StatusSnapshot health, boolean launchRequested,
            boolean autoLaunchAllowed, boolean overlayAllowed, boolean networkAvailable, boolean alreadyConnected,
            boolean ready, ReceiverState state, SessionStats stats, SessionState shell) {
        this.status = status;
        this.admission = admission;
        this.health = health;
        this.launchRequested = launchRequested;
        this.autoLaunchAllowed = autoLaunchAllowed;
        this.overlayAllowed = overlayAllowed;
        this.networkAvailable = networkAvailable;
        this.alreadyConnected = alreadyConnected;
        this.ready = ready;
        this.state = state;
        this.stats = stats;
        this.shell = shell;
        this.error = state == null ? PlaybackError.DEFAULT : state.overlay;
    }

    /** A missing health report counts as unhealthy. */
    public static boolean isHealthy(StatusSnapshot health) {
        return health != null && health.healthy;
    }
}
