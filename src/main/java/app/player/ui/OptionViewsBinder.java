/*
 * Keeps speed and quality option TextViews in step with cached visible, highlighted and selected
 * flags, touching a view only when its cached state differs. updateOptionView indexes the three
 * flag arrays with the same idx, so they must be at least as long as the matching view array.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import player.legacy.LegacyPlayerUtils;

public final class OptionViewsBinder {
    public final Context context;
    public final LinearLayout container;

    public TextView[] speedViews;
    public boolean[] speedVisible;
    public boolean[] speedHighlighted;
    public boolean[] speedSelected;

    public TextView[] qualityViews;
    public boolean[] qualityVisible;
    public boolean[] qualityHighlighted;
    public boolean[] qualitySelected;

    /**
     * The same quality values are hard-coded in PlaybackControlHolder.resolveAction, and its
     * quality index is clamped to these two entries.
     */
    public static final int[] QUALITY_LEVELS = {3, 5};

    public OptionViewsBinder(Context c, LinearLayout l) {
        context = c;
        container = l;
    }

    public final void updateOptionView(
            TextView view,
            boolean[] visibleArr,
            boolean[] highlightedArr,
            boolean[] selectedArr,
            int idx,
            boolean visible,
            boolean highlighted,
            boolean selected) {

        boolean visChanged = visibleArr[idx] != visible;
        if (visChanged) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            visibleArr[idx] = visible;
        }

        boolean stateChanged = highlightedArr[idx] != highlighted
                || selectedArr[idx] != selected;
        // Styling is reapplied only to visible views, and only when visibility, highlight or
        // selection changed.
        if (visible && (visChanged || stateChanged)) {
            view.setTextColor(0xFFFFFFFF);
            // The text is bold when it is highlighted or selected.
            view.setTypeface(null, highlighted || selected
                    ? Typeface.BOLD : Typeface.NORMAL);
            LegacyPlayerUtils.applyBadgeStyle(context, view, selected, highlighted);
        }
        // Flags are stored even while the view is hidden; becoming visible later forces restyling
        // through visChanged.
        highlightedArr[idx] = highlighted;
        selectedArr[idx] = selected;
    }
}
