/*
 * Clickable, non-focusable card that draws its own rounded gradient background behind an icon, a
 * bold title and a smaller subtitle. Focus is pushed in through setFocused rather than taken from
 * Android focus. Together with the theme, it drives the icon highlight, alpha, text colours and
 * the paint used in onDraw. The card body uses at most the top 146 pixels, and any extra height is
 * painted as a fading glow.
 */
package app.update;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class DeviceCardView extends FrameLayout {
    /**
     * Flag 1 is ANTI_ALIAS_FLAG. Both paints and bounds are reused on every draw.
     */
    public final Paint fillPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final RectF bounds = new RectF();
    public final StatusIconView qrView;
    public final TextView titleView;
    public final TextView subtitleView;
    public boolean focused;
    public Theme theme = Theme.defaultCardTheme();

    public DeviceCardView(MainActivity activity, int iconKind, String title, String subtitle) {
        super(activity);
        // A FrameLayout skips onDraw unless willNotDraw is turned off.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(true);
        setBackgroundColor(0);
        strokePaint.setStyle(Paint.Style.STROKE);
        qrView = new StatusIconView(activity, iconKind);
        // Children are placed in pixels: the 76x76 icon at (54,34), and to its right the title at
        // (156,34) with the subtitle below it at (156,84).
        FrameLayout.LayoutParams qrLayoutParams = new FrameLayout.LayoutParams(76, 76);
        qrLayoutParams.leftMargin = 54;
        qrLayoutParams.topMargin = 34;
        addView(qrView, qrLayoutParams);
        TextView textViewPx = new TextView(activity);
        textViewPx.setText(title);
        // Unit 0 is COMPLEX_UNIT_PX, so text sizes are raw pixels.
        textViewPx.setTextSize(0, 30.0f);
        textViewPx.setIncludeFontPadding(false);
        textViewPx.setTypeface(Typeface.DEFAULT_BOLD);
        titleView = textViewPx;
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(250, 42);
        titleLayoutParams.leftMargin = 156;
        titleLayoutParams.topMargin = 34;
        addView(titleView, titleLayoutParams);
        TextView textViewPx2 = new TextView(activity);
        textViewPx2.setText(subtitle);
        textViewPx2.setTextSize(0, 22.0f);
        textViewPx2.setIncludeFontPadding(false);
        subtitleView = textViewPx2;
        subtitleView.setGravity(Gravity.CENTER_VERTICAL);
        subtitleView.setSingleLine(true);
        FrameLayout.LayoutParams subtitleLayoutParams = new FrameLayout.LayoutParams(260, 34);
        subtitleLayoutParams.leftMargin = 156;
        subtitleLayoutParams.topMargin = 84;
        addView(subtitleView, subtitleLayoutParams);
    }

    public final void setFocused(boolean isFocused) {
        focused = isFocused;
        qrView.highlighted = isFocused;
        qrView.invalidate();
        qrView.setAlpha(focused ? 1.0f : 0.58f);
        updateTextColors();
        invalidate();
    }

    public final void setTheme(Theme appTheme) {
        Theme tokens = appTheme;
        if (tokens == null) {
            tokens = Theme.defaultCardTheme();
        }
        theme = tokens;
        StatusIconView iconView = qrView;
        iconView.theme = tokens;
        iconView.invalidate();
        updateTextColors();
        invalidate();
    }

    public final void updateTextColors() {
        // Only the focused title colour comes from the theme. The unfocused title and both
        // subtitle colours are fixed ARGB values.
        titleView.setTextColor(focused ? theme.focusedTitleColor : 0xB0C7D4E8);
        subtitleView.setTextColor(focused ? 0xCCDCEBFF : 0x8A9BACBC);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float cardWidth = getWidth();
        // Example: a 200-pixel-tall card draws its body from 0 to 146 and a glow from 148 to 200.
        // A card of 148 pixels or less gets no glow, and a card shorter than 146 fits its body to
        // its height.
        float qrTop = Math.min(146, getHeight());
        // Soft glow below the card when there is room for it.
        if (getHeight() > qrTop + 2) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(new LinearGradient(0.0f, qrTop + 2.0f, 0.0f,
                            getHeight(), focused ? 0x30188CFF : 0x080F2440,
                            0, Shader.TileMode.CLAMP));
            // The glow is inset 12% from each side, or 4% when focused.
            bounds.set(cardWidth * (focused ? 0.04f : 0.12f), qrTop + 2.0f,
                            cardWidth * (focused ? 0.96f : 0.88f), getHeight());
            canvas.drawRoundRect(bounds, 18.0f, 18.0f, fillPaint);
            fillPaint.setShader(null);
        }
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(new LinearGradient(0.0f, 0.0f, cardWidth, qrTop,
                        focused ? 0xD10A4EA5 : 0x9A071425,
                        focused ? 0xD0021748 : 0x82040712, Shader.TileMode.CLAMP));
        // An inset of 1.5 keeps the stroke, at most 2.4 wide and centred on the path, inside the
        // view.
        bounds.set(1.5f, 1.5f, cardWidth - 1.5f, qrTop - 1.5f);
        canvas.drawRoundRect(bounds, 18.0f, 18.0f, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setStrokeWidth(focused ? 2.4f : 1.4f);
        strokePaint.setColor(focused ? 0xFF55B6FF : 0x665D6D82);
        canvas.drawRoundRect(bounds, 18.0f, 18.0f, strokePaint);
        // Children are drawn after this by dispatchDraw, so the icon and text appear over the
        // card.
        super.onDraw(canvas);
    }
}
