package app.player.ui;

import app.task.OverlayMessage;

/** What PlayerView asks of its host when the user acts on the player controls. */
public interface ControlListener {
    void togglePlayPause();

    /** Leaves playback (the projection ended or the user backed out). */
    void exitPlayback();

    void setPlaybackSpeed(float speed);

    /** Switches to another player implementation (the player type menu). */
    void switchPlayer(int playerType);

    /** Shows or forwards a message the user should see. */
    void showUserMessage(OverlayMessage message);
}
