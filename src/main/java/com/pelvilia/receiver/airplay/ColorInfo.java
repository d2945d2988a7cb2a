package com.pelvilia.receiver.airplay;

/**
 * The sizes a mirrored video stream reports: coded AVC size, display size, source size and flags
 * (negative when unknown).
 */
public final class ColorInfo {
    public final int avcWidth;
    public final int avcHeight;
    public final int displayWidth;
    public final int displayHeight;
    public final int sourceWidth;
    public final int sourceHeight;
    public final int flags;

    public ColorInfo(int avcWidth, int avcHeight, int displayWidth, int displayHeight, int sourceWidth,
            int sourceHeight, int flags) {
        this.avcWidth = avcWidth;
        this.avcHeight = avcHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.flags = flags;
    }
}
