/*
 * Builds fixed-pixel cards as FrameLayouts whose children sit at absolute margins set through
 * layoutAt or LayoutParams. Each of the four constructors builds a different card: a two-part
 * label row, a centred name with a logo and underline, a titled card whose lower view depends on
 * kind, and a status card driven by a KickCardLayout. The titled and status cards nest cards from
 * this same class, in slots that match those cards' fixed geometry. Text widths come from
 * measureClampedWidth.
 */
package app.update;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.card.KickCardLayout;

public final class CastCardView extends FrameLayout {
    /**
     * Builds a row of a right-aligned text in a 116-pixel box and a GradientLabel at left 124, 8
     * pixels later, so the row spans 236 pixels. The status card nests this row in a 240 by 42
     * slot.
     */
    public CastCardView(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        TextView view = new TextView(context);
        view.setText("\u5e94\u7528\u5e02\u573a\u641c\u7d22");
        view.setTextColor(-1429216001);
        view.setTextSize(0, 18.0f);
        view.setTypeface(Typeface.DEFAULT);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        addView(view, layoutAt(0, 4, 116, 34));
        addView(new GradientLabel(context, "\u8721\u7b14\u6295\u5c4f"), layoutAt(124, 4, 112, 34));
    }

    /**
     * Builds a name card centred on 354 pixels, which is the slot width the titled card gives it.
     * A null or blank name falls back to the literal that the first constructor shows.
     */
    public CastCardView(Context context, String name) {
        super(context);
        String display;
        if (name == null) {
            display = "";
        } else {
            display = name.trim();
        }
        if (display.length() == 0) {
            display = "\u8721\u7b14\u6295\u5c4f";
        }
        setClipChildren(false);
        setClipToPadding(false);
        TvLogoView logo = new TvLogoView(context);
        // The 84-pixel logo at left 135 is centred on 354: 135 + 42 = 177.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(84, 84);
        logoParams.leftMargin = 135;
        logoParams.topMargin = 10;
        addView(logo, logoParams);
        ViewGroup group = new FrameLayout(context);
        // The group clips its children, which keeps the scrolling marquee text inside the measured
        // width.
        group.setClipChildren(true);
        group.setClipToPadding(true);
        TextView view = new TextView(context);
        view.setText(display);
        view.setTextColor(-1);
        view.setTextSize(0, 32.0f);
        Typeface typeface = Typeface.DEFAULT_BOLD;
        view.setTypeface(typeface);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        // Selection is needed for a MARQUEE ellipsize to scroll, and a repeat limit of -1 repeats
        // forever.
        view.setSelected(true);
        view.setHorizontallyScrolling(true);
        view.setMarqueeRepeatLimit(-1);
        // Scroll the name only when it does not fit the maximum width.
        view.setEllipsize(view.getPaint().measureText(display) + 20.0f > 240.0f ? TextUtils.TruncateAt.MARQUEE : null);
        view.setGravity(Gravity.CENTER);
        // The marquee check above uses the same plus-20 bound as this clamp, so scrolling is
        // chosen only when the width is capped at 240.
        int width = measureClampedWidth(view.getPaint(), display);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(width, 40);
        titleParams.leftMargin = 0;
        titleParams.topMargin = 0;
        group.addView(view, titleParams);
        GradientBackdrop underline = new GradientBackdrop(context);
        int underlineWidth = measureClampedWidth(view.getPaint(), display);
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(underlineWidth, 4);
        lineParams.leftMargin = 0;
        // The 4-pixel underline at top 46 sits below the 40-pixel title and ends at the group's
        // 50-pixel height.
        lineParams.topMargin = 46;
        group.addView(underline, lineParams);
        // A separate anti-aliased paint with the same typeface and 32-pixel size measures the
        // width of the group.
        Paint paint = new Paint(1);
        paint.setTypeface(typeface);
        paint.setTextSize(32.0f);
        int textWidth = measureClampedWidth(paint, display);
        // Centres the group in 354 pixels: a width of 120 gives (354 - 120) / 2 = 117.
        int left = (354 - textWidth) / 2;
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(textWidth, 50);
        containerParams.leftMargin = left;
        containerParams.topMargin = 104;
        addView(group, containerParams);
    }

    /**
     * Builds a titled card with the icon label and title on the top row, a two-line description
     * below, and a lower view chosen by kind. The heading feeds both the highlight and the nested
     * views.
     */
    public CastCardView(Context context, int icon, String title, String description, int kind, String heading) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        addView(new GradientLabel(context, icon), layoutAt(40, 0, 44, 44));
        TextView view = createStyledTextView(context, title, 30, true);
        view.setSingleLine(true);
        addView(view, layoutAt(96, 0, 280, 44));
        TextView body = createStyledTextView(context, description, 22, false);
        body.setTextColor(-3621712);
        // Highlight the heading inside the description.
        if (kind == 3 && heading != null && heading.length() > 0) {
            CharSequence bodyText = body.getText();
            if (bodyText != null && heading.length() != 0) {
                String bodyString = bodyText.toString();
                // Only the first occurrence is styled. For example, the description "Open X now"
                // with the heading "X" gives start 5 and end 6, and that character is coloured
                // white and bold.
                int start = bodyString.indexOf(heading);
                if (start >= 0) {
                    int end = heading.length() + start;
                    SpannableString spannable = new SpannableString(bodyString);
                    spannable.setSpan(new ForegroundColorSpan(-1), start, end, 33);
                    spannable.setSpan(new StyleSpan(1), start, end, 33);
                    body.setText(spannable);
                }
            }
        }
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(4.0f, 1.0f);
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        addView(body, layoutAt(24, 60, 340, 70));
        // Kind 2 adds a CarouselView, and kind 3 adds a nested name card in the 354-pixel slot
        // that it centres against. Any other kind adds a TvLogoView2.
        if (kind == 2) {
            addView(new CarouselView(context), layoutAt(0, 172, 386, 170));
        } else if (kind == 3) {
            addView(new CastCardView(context, heading), layoutAt(16, 176, 354, 170));
        } else {
            addView(new TvLogoView2(context, heading), layoutAt(28, 206, 330, 102));
        }
    }

    /**
     * Arguments run left, top, width, height, unlike the width-first LayoutParams constructor.
     */
    public static FrameLayout.LayoutParams layoutAt(int leftMargin, int topMargin, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Builds a status card on a 240-pixel column: the 70-pixel icon at 85, the 150-pixel code
     * label at 45 and the 216-pixel description at 12 each centre on 120.
     */
    public CastCardView(Context context, KickCardLayout layout) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        StatusIconView icon = new StatusIconView(context, layout.iconType);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(70, 70);
        iconParams.leftMargin = 85;
        iconParams.topMargin = 0;
        addView(icon, iconParams);
        TextView view = createTextView(context, layout.title, 26, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        TextUtils.TruncateAt ellipsis = TextUtils.TruncateAt.END;
        view.setEllipsize(ellipsis);
        addView(view, layoutAt(0, 86, 240, 36));
        String code = layout.code;
        // A non-empty code ends the card. Otherwise the message picks between the nested row and
        // plain text.
        if (code.length() > 0) {
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(150, 34);
            labelParams.leftMargin = 45;
            labelParams.topMargin = 132;
            addView(new GradientLabel(context, code), labelParams);
            return;
        }
        String text = layout.message;
        // A message that contains the default name literal shows the first constructor's row
        // instead of its own text.
        if (text.indexOf("\u8721\u7b14\u6295\u5c4f") >= 0) {
            FrameLayout.LayoutParams nestedParams = new FrameLayout.LayoutParams(240, 42);
            nestedParams.leftMargin = 0;
            nestedParams.topMargin = 130;
            addView(new CastCardView(context), nestedParams);
            return;
        }
        TextView description = createTextView(context, text, 20, false);
        description.setTextColor(-3621712);
        description.setGravity(Gravity.CENTER);
        description.setMaxLines(2);
        description.setEllipsize(ellipsis);
        FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(216, 52);
        descParams.leftMargin = 12;
        descParams.topMargin = 126;
        addView(description, descParams);
    }

    /**
     * Sizes are in pixels. Only bold changes the typeface, so other views keep the default.
     */
    public static TextView createTextView(Context context, String text, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(-1033);
        view.setTextSize(0, (float) size);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    public static TextView createStyledTextView(Context context, String text, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(-1033);
        view.setTextSize(0, (float) size);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * Takes the measured width plus 20, rounds it up and clamps it to 86..240. A text measuring 40
     * gives 86, one measuring 100 gives 120, and one measuring 300 gives 240.
     */
    public static int measureClampedWidth(Paint paint, String text) {
        return Math.max(86, Math.min(240, (int) Math.ceil((double) (paint.measureText(text) + 20.0f))));
    }
}
