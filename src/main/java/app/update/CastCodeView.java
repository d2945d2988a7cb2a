/*
 * Shows the receiver's cast code in one of two layouts chosen by kind. Kind 1 is a rounded themed
 * card that nests a kind 0 instance as its header, followed by a divider, a QrCodeView and a
 * ReceiverHintView. Any other kind is a centered title flanked by two thin lines above a large
 * single-line code text. Both layouts add their children once at fixed layout parameters and then
 * call applyTokens, which can be called again to re-theme; kind 1 passes its theme down to the
 * header.
 */
package app.update;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.MainActivity;

/** 投屏码视图：kind 1 为卡片，其余为标题与投屏码文本。 */
public final class CastCodeView extends FrameLayout {
    public Theme tokens;

    /**
     * Fixed at construction; it decides which child types are built and how applyTokens casts
     * them.
     */
    public final int kind;
    /**
     * For kind 1 these fields hold the nested header, the divider, the QR view and the hint view.
     * Otherwise they hold the title, a side line, the code text and a second side line.
     */
    public final View headerView;
    public final View divider;
    public final View codeView;
    public final View footer;

    public CastCodeView(MainActivity activity, int kind) {
        super(activity);
        this.kind = kind;
        if (kind == 1) {
            tokens = Theme.defaultTheme();
            setClipChildren(false);
            setClipToPadding(false);
            if (Build.VERSION.SDK_INT >= 21) {
                setElevation(8);
            }
            CastCodeView header = new CastCodeView(activity, 0);
            headerView = header;
            addView(header, ReceiverUiUtils.createFrameParams(0, 58, 528, 164));
            divider = new View(activity);
            addView(divider, ReceiverUiUtils.createFrameParams(70, 222, 388, 1));
            codeView = new QrCodeView(activity);
            addView(codeView, ReceiverUiUtils.createFrameParams(101, 244, 326, 326));
            footer = new ReceiverHintView(activity);
            addView(footer, ReceiverUiUtils.createFrameParams(44, 594, 440, 64));
            // The header shows the placeholder until a real code is set.
            header.setCode("--- ---");
            applyTokens(tokens);
        } else {
            tokens = Theme.defaultTheme();
            divider = new View(activity);
            addView(divider, ReceiverUiUtils.createFrameParams(104, 25, 60, 1));
            footer = new View(activity);
            addView(footer, ReceiverUiUtils.createFrameParams(364, 25, 60, 1));
            TextView title = ReceiverUiUtils.createTextViewPx(activity, "\u6295\u5c4f\u7801", 32, true);
            headerView = title;
            title.setGravity(Gravity.CENTER);
            addView(title, ReceiverUiUtils.createFrameParams(186, 0, 156, 48));
            TextView code = ReceiverUiUtils.createTextViewPx(activity, "--- ---", 76, true);
            codeView = code;
            code.setGravity(Gravity.CENTER);
            code.setSingleLine(true);
            addView(code, ReceiverUiUtils.createFrameParams(0, 58, 528, 96));
            applyTokens(tokens);
        }
    }

    /**
     * Kind 0 tints both texts with the title color and both side lines with the divider color. Any
     * other kind rebuilds the card background from the theme and re-themes the header and the
     * hint. In both paths a null theme becomes the default one.
     */
    public final void applyTokens(Theme colors) {
        if (kind == 0) {
            tokens = colors == null ? Theme.defaultTheme() : colors;
            ((TextView) headerView).setTextColor(tokens.titleColor);
            ((TextView) codeView).setTextColor(tokens.titleColor);
            divider.setBackgroundColor(tokens.dividerColor);
            footer.setBackgroundColor(tokens.dividerColor);
            return;
        }
        tokens = colors == null ? Theme.defaultTheme() : colors;
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { tokens.cardStartColor, tokens.cardEndColor });
        background.setCornerRadius(24);
        background.setStroke(1, tokens.cardStrokeColor);
        setBackground(background);
        divider.setBackgroundColor(tokens.dividerColor);
        ((CastCodeView) headerView).applyTokens(tokens);
        Theme footerColors = tokens;
        ReceiverHintView hint = (ReceiverHintView) footer;
        if (footerColors == null) {
            footerColors = Theme.defaultTheme();
        }
        TextView label = hint.statusText;
        label.setTextColor(footerColors.titleColor);
        boolean dark = footerColors.dark;
        // The status label's fill and stroke switch between two fixed ARGB values depending on
        // whether the theme is dark.
        label.setBackground(ReceiverUiUtils.createRoundedBackground(dark ? 1711675181 : -1627389953, 20,
                dark ? 809206518 : 921088400, 1));
        hint.actionButton.setTextColor(footerColors.subtitleColor);
    }

    /**
     * A null or blank code resets the view to the placeholder, but passing the placeholder itself
     * keeps a code that is already shown. With "123 456" on screen, setCode("--- ---") keeps "123
     * 456", while setCode("") shows "--- ---".
     */
    public void setCode(String code) {
        TextView view = (TextView) codeView;
        String old = String.valueOf(view.getText());
        String next = code != null && code.trim().length() != 0 ? code.trim() : "--- ---";
        String oldTrimmed = old.trim();
        ReceiverUiUtils.setTextIfChanged(view, code != null && code.trim().length() > 0 && "--- ---".equals(next)
                && oldTrimmed.length() > 0 && !"--- ---".equals(oldTrimmed) ? oldTrimmed : next);
    }
}
