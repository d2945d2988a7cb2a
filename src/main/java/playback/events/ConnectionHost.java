package playback.events;

/** Where a photo is decoded to: the target width and height, and the sample size to decode at. */
public final class ConnectionHost {

    public final int width;

    public final int height;

    public final int sampleSize;

    public ConnectionHost(int width, int height, int sampleSize) {
        this.width = width;
        this.height = height;
        this.sampleSize = sampleSize;
    }
}
