package app.castplayer;

/** A video frame queued to a frame sink. */
public interface MediaProgress {
}
