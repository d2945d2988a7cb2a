package app.subtitle;

/**
 * A TTML region: where the cues of the nodes placed in it show. Positions and sizes are fractions
 * of the viewport. The field letters are the ones the subtitle code reads: a id, b position, c line,
 * d line type, e line anchor, f width, g height, h text size type, i text size, j vertical type.
 */
public final class TtmlRegion {
    public final String a;
    public final float b;
    public final float c;
    public final int d;
    public final int e;
    public final float f;
    public final float g;
    public final int h;
    public final float i;
    public final int j;

    public TtmlRegion(String id, float position, float line, int lineType, int lineAnchor, float width,
            float height, int textSizeType, float textSize, int verticalType) {
        this.a = id;
        this.b = position;
        this.c = line;
        this.d = lineType;
        this.e = lineAnchor;
        this.f = width;
        this.g = height;
        this.h = textSizeType;
        this.i = textSize;
        this.j = verticalType;
    }
}
