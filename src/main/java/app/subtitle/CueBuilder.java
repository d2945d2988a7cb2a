package app.subtitle;

import android.text.Layout;

/**
 * Builds a text cue (CueRecord) region by region, as the TTML subtitle fills it: the text (a), its
 * alignment (b) and the region's layout. Unset values keep CueRecord's "not set" markers. The field
 * letters are the ones the subtitle code writes.
 */
public final class CueBuilder {
    /** Text, a SpannableStringBuilder while it is built. */
    public CharSequence a;
    public Layout.Alignment b;
    public float e = CueRecord.DIMEN_UNSET;
    public int f = CueRecord.TYPE_UNSET;
    public int g = CueRecord.TYPE_UNSET;
    public float h = CueRecord.DIMEN_UNSET;
    public int i = CueRecord.TYPE_UNSET;
    public int j = CueRecord.TYPE_UNSET;
    public float k = CueRecord.DIMEN_UNSET;
    public float l = CueRecord.DIMEN_UNSET;
    public int p = CueRecord.TYPE_UNSET;

    /** The cue: line e (type f, anchor g), position h (anchor i), text size k (type j), size l, vertical type p. */
    public CueRecord a() {
        return new CueRecord(a, b, null, null, e, f, g, h, i, j, k, l, CueRecord.DIMEN_UNSET, false,
                0xFF000000, p, 0.0F);
    }
}
