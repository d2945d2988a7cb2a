package app.player.ui;

/** What the player HUD asks of its host. */
public interface PlayerUiCallbacks {
    /** The track index the HUD shows for a mode, or 4 when there is none. */
    int getHudModeSnapshot(int mode);
}
