package app.playback;

/**
 * An object with two counters and a flag. The video pipeline keeps its codec here with the input
 * counts fed to it (dtsUs, ptsUs) and whether the last input was a key frame; a state slot hands
 * out its current item, sequence, counter and whether the start was accepted.
 */
public final class TimedItem {

    public Object payload;

    public long dtsUs;

    public long ptsUs;

    public boolean keyFrame;

    public TimedItem() {
    }

    public TimedItem(Object payload, long ptsUs, long dtsUs, boolean keyFrame) {
        this.payload = payload;
        this.dtsUs = dtsUs;
        this.ptsUs = ptsUs;
        this.keyFrame = keyFrame;
    }
}
