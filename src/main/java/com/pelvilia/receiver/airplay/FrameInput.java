package com.pelvilia.receiver.airplay;

/**
 * A size request for a reference video output: the configuration it belongs to (timestamp, 0 for
 * any) and the width and height.
 */
public final class FrameInput {
    public final long timestamp;
    public final int width;
    public final int height;

    public FrameInput(long timestamp, int width, int height) {
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
    }
}
