package app.subtitle;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;

import com.google.android.exoplayer2.Bundleable;

/**
 * One subtitle cue: text or a bitmap, and where and how big it shows. Positions and sizes are
 * fractions of the viewport; Integer.MIN_VALUE and -Float.MAX_VALUE mean "not set".
 */
public final class CueRecord implements Bundleable {
    public static final float DIMEN_UNSET = -3.4028235E38f;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;
    public static final CueRecord EMPTY = new CueRecord("", null, null, null, DIMEN_UNSET, TYPE_UNSET,
            TYPE_UNSET, DIMEN_UNSET, TYPE_UNSET, TYPE_UNSET, DIMEN_UNSET, DIMEN_UNSET, DIMEN_UNSET,
            false, 0xFF000000, TYPE_UNSET, 0f);

    /** Rebuilds a cue from the Bundle that toBundle writes. */
    public static final Bundleable.Creator FROM_BUNDLE = new Bundleable.Creator() {
        @Override
        public Bundleable e(Bundle bundle) {
            String alignment = bundle.getString("textAlignment");
            String multiRow = bundle.getString("multiRowAlignment");
            return new CueRecord(bundle.getCharSequence("text"),
                    alignment == null ? null : Layout.Alignment.valueOf(alignment),
                    multiRow == null ? null : Layout.Alignment.valueOf(multiRow),
                    (Bitmap) bundle.getParcelable("bitmap"),
                    bundle.getFloat("line", DIMEN_UNSET), bundle.getInt("lineType", TYPE_UNSET),
                    bundle.getInt("lineAnchor", TYPE_UNSET), bundle.getFloat("position", DIMEN_UNSET),
                    bundle.getInt("positionAnchor", TYPE_UNSET), bundle.getInt("windowAnchor", TYPE_UNSET),
                    bundle.getFloat("windowPosition", DIMEN_UNSET), bundle.getFloat("size", DIMEN_UNSET),
                    bundle.getFloat("width", DIMEN_UNSET), bundle.getBoolean("vertical", false),
                    bundle.getInt("layer", 0xFF000000), bundle.getInt("sizeType", TYPE_UNSET),
                    bundle.getFloat("sizeFraction", 0f));
        }
    };

    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    public final Layout.Alignment multiRowAlignment;
    public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    /** Text size type. */
    public final int windowAnchor;
    /** Text size. */
    public final float windowPosition;
    public final float size;
    /** Bitmap height as a fraction of the viewport. */
    public final float width;
    /** Whether the window colour is set. */
    public final boolean vertical;
    /** Window colour. */
    public final int layer;
    /** Vertical type. */
    public final int sizeType;
    /** Shear in degrees. */
    public final float sizeFraction;

    public CueRecord(CharSequence text, Layout.Alignment textAlignment, Layout.Alignment multiRowAlignment,
            Bitmap bitmap, float line, int lineType, int lineAnchor, float position, int positionAnchor,
            int windowAnchor, float windowPosition, float size, float width, boolean vertical, int layer,
            int sizeType, float sizeFraction) {
        this.text = text;
        this.textAlignment = textAlignment;
        this.multiRowAlignment = multiRowAlignment;
        this.bitmap = bitmap;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.windowAnchor = windowAnchor;
        this.windowPosition = windowPosition;
        this.size = size;
        this.width = width;
        this.vertical = vertical;
        this.layer = layer;
        this.sizeType = sizeType;
        this.sizeFraction = sizeFraction;
    }

    /** The Bundle FROM_BUNDLE reads back. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("text", text);
        if (textAlignment != null) bundle.putString("textAlignment", textAlignment.name());
        if (multiRowAlignment != null) bundle.putString("multiRowAlignment", multiRowAlignment.name());
        bundle.putParcelable("bitmap", bitmap);
        bundle.putFloat("line", line);
        bundle.putInt("lineType", lineType);
        bundle.putInt("lineAnchor", lineAnchor);
        bundle.putFloat("position", position);
        bundle.putInt("positionAnchor", positionAnchor);
        bundle.putInt("windowAnchor", windowAnchor);
        bundle.putFloat("windowPosition", windowPosition);
        bundle.putFloat("size", size);
        bundle.putFloat("width", width);
        bundle.putBoolean("vertical", vertical);
        bundle.putInt("layer", layer);
        bundle.putInt("sizeType", sizeType);
        bundle.putFloat("sizeFraction", sizeFraction);
        return bundle;
    }
}
