/*
 * Callbacks for playlist changes and for errors loading a playlist URL.
 */
package app.playlist;

import app.player.ui.PlaybackControlHolder;

import android.net.Uri;

public interface PlaylistListener {
    void onPlaylistChanged();
    boolean onPlaylistError(Uri playlistUrl, PlaybackControlHolder player, boolean isLazy);
}
