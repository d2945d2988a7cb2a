package app.castplayer;

/** Where a frame sink's output goes (its surface and size). */
public interface ConsentSession {
}
