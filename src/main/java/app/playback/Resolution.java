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

    /** The largest video size that a decoder takes; empty when there is no decoder. */
    public static Resolution fromMediaFormat(DecoderInfo decoder) {
        return decoder == null || !decoder.supported ? empty() : new Resolution(decoder.maxWidth, decoder.maxHeight, false);
    }
}
