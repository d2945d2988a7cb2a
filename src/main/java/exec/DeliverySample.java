package exec;

/**
 * One video access unit waiting in the delivery queue: its decode time, whether decoding can
 * start at it (key frame), and whether it carries codec configuration instead of picture data.
 */
public final class DeliverySample {

    public final long timeUs;

    public final boolean keyFrame;

    public final boolean configFrame;

    public final byte[] data;

    public DeliverySample(long timeUs, boolean keyFrame, boolean configFrame, byte[] data) {
        this.timeUs = timeUs;
        this.keyFrame = keyFrame;
        this.configFrame = configFrame;
        this.data = data;
    }
}
