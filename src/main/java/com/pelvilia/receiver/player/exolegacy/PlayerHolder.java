/*
 * Holds one LegacyExoPlayer reference in a final field.
 */
package com.pelvilia.receiver.player.exolegacy;

public final class PlayerHolder {
    public final LegacyExoPlayer player;

    public PlayerHolder(LegacyExoPlayer player) {
        this.player = player;
    }
}
