package com.pelvilia.receiver.player.exolegacy;

import app.capability.PlaybackRequest;

/**
 * Builds the playback request the legacy player is rebuilt with: the current item from the given
 * position, with the player's request options (app/task2/DispatchTask's surface-change rebuild).
 */
public interface RequestFactory {
    PlaybackRequest create(long positionMs, Object options);
}
