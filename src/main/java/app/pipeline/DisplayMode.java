package app.pipeline;

import app.player.ui.FrameProcessor;

import java.util.ArrayDeque;

/**
 * The state of one frame consumer: its source, the processor its work runs on, the frames still
 * queued, and the last start/pause/stop code applied (-1 before any). Guarded by its own monitor.
 */
public final class DisplayMode {
    public final PlaybackSource source;
    public final FrameProcessor processor;
    public final ArrayDeque queue = new ArrayDeque();
    public int state = -1;

    public DisplayMode(PlaybackSource source, FrameProcessor processor) {
        this.source = source;
        this.processor = processor;
    }
}
