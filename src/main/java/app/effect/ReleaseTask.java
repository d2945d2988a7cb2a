package app.effect;

/** The last task a FrameProcessor runs, after which its executor shuts down. */
public interface ReleaseTask extends FrameTask {
}
