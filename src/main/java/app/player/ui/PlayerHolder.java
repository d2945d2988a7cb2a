/*
 * Holds a single PlayerView reference in a final field.
 */
package app.player.ui;

public final class PlayerHolder {
    public final PlayerView player;

    public PlayerHolder(PlayerView player) {
        this.player = player;
    }
}
