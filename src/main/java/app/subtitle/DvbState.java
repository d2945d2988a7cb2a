package app.subtitle;

import app.castplayer.ByteHolder;

/** What DvbSubtitleDecoder gathers from the sections of one display set. */
public final class DvbState {
    /** ARGB colours by palette index. */
    public final int[] palette = new int[256];
    /** Run-length pixel data, filled across bitmap sections up to its limit. */
    public final ByteHolder pixelData = new ByteHolder();
    public boolean paletteReady;
    public int videoWidth;
    public int videoHeight;
    public int xOffset;
    public int yOffset;
    public int bitmapWidth;
    public int bitmapHeight;
}
