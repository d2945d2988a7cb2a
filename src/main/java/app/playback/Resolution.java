package app.playback;

import app.capability.DecoderInfo;

/**
 * Two ints and a flag: a width and height (of an image, a view or a video), or, from a capability
 * request, an outcome in width and a code in height.
 */
public final class Resolution {

    /** An unknown size. */
    public static final Resolution EMPTY = new Resolution(0, 0, false);

    public final int width;

    public final int height;

    public final boolean flag;

    public Resolution(int width, int height, boolean flag) {
        this.width = width;
        this.height = height;
        this.flag = flag;
    }

    public Resolution(int width, int height) {
        this(width, height, false);
    }

    /** Nothing: no size, no outcome. */
    public static Resolution createDefault() {
        return new Resolution(0, 0, false);
    }

    public static Resolution empty() {
        return EMPTY;
    }

    /**
     * The mirror video size negotiated with a decoder: the largest size it takes, within the
     * receiver's 1920x1080 maximum; that maximum when the decoder is unknown.
     */
    public static Resolution fromMediaFormat(DecoderInfo decoder) {
        return decoder == null || !decoder.supported ? new Resolution(1920, 1080, false)
                : new Resolution(Math.min(1920, decoder.maxWidth), Math.min(1080, decoder.maxHeight), false);
    }
}
