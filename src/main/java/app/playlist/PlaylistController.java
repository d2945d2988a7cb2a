package app.playlist;

import android.net.Uri;

/**
 * Reloads one media playlist of an adaptive stream; a reload asked for while one is running is
 * marked pending and run by DispatchRunnable kind 3, which clears the mark first.
 */
public abstract class PlaylistController {
    public boolean pending;

    /** Loads the playlist at the URI now. */
    public abstract void load(Uri uri);
}
