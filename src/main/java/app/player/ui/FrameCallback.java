package app.player.ui;

/** What the enhanced-video view asks of its host player; PlayerControlBridge answers for PlayerView. */
public interface FrameCallback {
    long currentPosition();

    int playbackState();

    boolean isShowingVideo();

    void notifySurface();

    void refreshControls();

    void showStatusText(CharSequence text);
}
