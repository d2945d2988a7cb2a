package control;

/**
 * Where the Screen Runtime's display surface is attached. RECEIVER is the receiver's own playback
 * host (ScreenRuntimeProductComposition.attachPlaybackHost).
 */
public enum DisplayTarget {
    RECEIVER
}
