package cast.sort;

/**
 * The player-side callback of the in-band event handler (ExoPlayer's PlayerEmsgCallback); the
 * handler keeps it for the manifest refresh and expiry callbacks, which no caller here invokes.
 */
public interface NotifyRunnable {
}
