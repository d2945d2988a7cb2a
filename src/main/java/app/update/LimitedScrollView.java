/*
 * ScrollView that caps its measured height. Variant 0 applies maxH only after it has been set to a
 * positive value. Variant 1 takes the cap at construction, raised to at least 1, and also keeps
 * within the parent's size.
 */
package app.update;

import android.content.Context;
import android.widget.ScrollView;

public final class LimitedScrollView extends ScrollView {
    public final int variant;
    public int maxH;

    public LimitedScrollView(Context c) {
        super(c);
        variant = 0;
    }

    public LimitedScrollView(Context c, int h) {
        super(c);
        variant = 1;
        maxH = Math.max(1, h);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    switch (variant) {
    case 0: {
        // Caps the height only once a positive limit has been set.
        int limit = maxH;
        // With maxH at 0 the parent's spec passes through unchanged. Otherwise the parent's size
        // is ignored: a parent offering exactly 300 with maxH 500 allows up to 500.
        super.onMeasure(widthMeasureSpec, limit > 0 ? MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST) : heightMeasureSpec);
        return;
    }
    default: {
    int m = MeasureSpec.getMode(heightMeasureSpec);
    int s = MeasureSpec.getSize(heightMeasureSpec);
    int actualHeight = maxH;
    if (m != MeasureSpec.UNSPECIFIED) {
        // An UNSPECIFIED parent size means nothing to compare against, so only maxH applies. For
        // example, maxH 400 with an AT_MOST 250 parent gives 250.
        actualHeight = Math.min(actualHeight, s);
    }
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    return;
    }
    }
    }
}
