package media;

/** Told about the frames a frame sink outputs. */
public interface FrameListener {
}
