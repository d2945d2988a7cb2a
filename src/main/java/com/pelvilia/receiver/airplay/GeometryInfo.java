package com.pelvilia.receiver.airplay;

/**
 * A video size for one session generation; flag records that the layout was confirmed ready.
 */
public final class GeometryInfo {
    public final int width;
    public final int height;
    public final long generation;
    public final boolean flag;

    public GeometryInfo(int width, int height, long generation, boolean flag) {
        this.width = width;
        this.height = height;
        this.generation = generation;
        this.flag = flag;
    }
}
