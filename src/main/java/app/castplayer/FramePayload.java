package app.castplayer;

/** One video frame handed to a frame consumer (the USB mirror's frame submission). */
public interface FramePayload {
}
