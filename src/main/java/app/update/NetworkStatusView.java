/*
 * Home-screen block showing the current network: an icon, the network name and an optional detail
 * badge on top, a large status line inside a header row, and a hint line below. bind pushes new
 * text and a numeric state, and that state picks the icon and, through currentColor and
 * updateColors, the tints; active and the theme decide how updateFocusStyle draws the header row.
 * setTheme reapplies base colors and then both update methods, so a new theme takes effect there.
 */
package app.update;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;
import app.player.ui.ClickDispatcher;

public final class NetworkStatusView extends LinearLayout {
    public final ImageView wifiIcon;
    public final LinearLayout headerRow;
    public final TextView statusText;
    public final TextView networkName;
    public final TextView networkDetail;
    public final TextView hintText;
    public final ImageView hintIcon;
    /**
     * Never null: setTheme substitutes the defaults for null.
     */
    public Theme theme = Theme.defaults();
    /**
     * 0 is never stored because bind maps it to 1; 2 selects red, 3 orange, 4 and 5 green, and
     * other values the theme's primary text color.
     */
    public int state = 1;
    /**
     * Read by updateFocusStyle and updateColors, so one of them must run after it changes for the
     * view to reflect it.
     */
    public boolean active;
    public boolean dimmed;
    /** Set once the home screen has configured the row as an action. */
    public boolean actionConfigured;
    public StateHolder listener;

    /**
     * Builds the tree in order: the top row with icon, name and hidden badge, the header row
     * holding the status text, then the hint row. LayoutParams sizes and margins are raw pixel
     * values.
     */
    public NetworkStatusView(MainActivity context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.LEFT);
        setPadding(0, 0, 0, 0);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        headerRow = ReceiverUiUtils.createHorizontalRow(context, 16);
        headerRow.setFocusable(false);
        headerRow.setFocusableInTouchMode(false);
        headerRow.setClickable(false);
        // View.setOnClickListener sets clickable to true, so the header row becomes clickable
        // despite setClickable(false) above, while it stays unfocusable.
        headerRow.setOnClickListener(new ClickDispatcher(3, this));
        headerRow.setOnFocusChangeListener(new FocusListener(this, 1));
        ViewGroup left = ReceiverUiUtils.createHorizontalRow(context, 16);
        wifiIcon = new ImageView(context);
        // getIdentifier looks the drawable up by name at runtime and returns 0 when none exists,
        // which leaves the icon without an image.
        wifiIcon.setImageResource(
                this.getResources().getIdentifier("ic_home_wifi", "drawable", context.getPackageName())
        );
        left.addView(wifiIcon, new LayoutParams(39, 39));
        networkName = ReceiverUiUtils.createTextViewPx(context, "当前网络", 32, true);
        networkName.setSingleLine(true);
        LayoutParams nameL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameL.setMargins(18, 0, 0, 0);
        left.addView(networkName, nameL);
        networkDetail = ReceiverUiUtils.createTextViewPx(context, "", 28, true);
        networkDetail.setIncludeFontPadding(false);
        networkDetail.setPadding(14, 5, 14, 5);
        // The badge stays hidden until bind receives a non-blank detail.
        networkDetail.setVisibility(View.GONE);
        LayoutParams netL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        netL.setMargins(14, 0, 0, 0);
        left.addView(networkDetail, netL);
        addView(left, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        statusText = ReceiverUiUtils.createTextViewPx(context, "读取中", 56, true);
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the 56 px status text at 643 px so long text ends in an ellipsis on one line.
        statusText.setMaxWidth(643);
        headerRow.addView(statusText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams rowL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowL.setMargins(0, 18, 0, 0);
        addView(headerRow, rowL);
        LinearLayout hint = ReceiverUiUtils.createHorizontalRow(context, 16);
        hint.setBaselineAligned(false);
        hint.setPadding(0, 4, 0, 0);
        hintIcon = new ImageView(context);
        hintIcon.setImageResource(
                this.getResources().getIdentifier("ic_home_network_hint", "drawable", context.getPackageName())
        );
        LayoutParams iconL = new LayoutParams(30, 30);
        iconL.setMargins(0, 0, 12, 0);
        hint.addView(hintIcon, iconL);
        hintText = ReceiverUiUtils.createTextViewPx(context, "请将手机/电脑与电视连到同一个网络", 28, false);
        hintText.setIncludeFontPadding(false);
        hintText.setSingleLine(true);
        hintText.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the hint text all space left after the icon, so its
        // ellipsis fits the row width.
        hint.addView(hintText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        LayoutParams hintL = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hintL.setMargins(0, 20, 0, 0);
        addView(hint, hintL);
        // Runs last so every view exists before colors are applied.
        setTheme(theme);
    }

    /**
     * Inactive rows are transparent and unscaled. Active rows get a rounded background whose fill
     * depends on focus and theme.highlighted, e.g. a highlighted, focused row gets fill
     * 0x663B82F6, the theme's focusBorder stroke at width 3 and a 2% scale-up; unfocused rows use
     * a fixed blue stroke of width 2. hasFocus is also true when a child of the row holds focus.
     */
    public final void updateFocusStyle() {
        if (!active) {
            headerRow.setBackgroundColor(0x0);
            headerRow.setScaleX(1.0F);
            headerRow.setScaleY(1.0F);
        } else {
            boolean hasFocus = headerRow.hasFocus();
            int stroke = hasFocus ? theme.focusBorder : 0xDD3B82F6;
            int color = theme.highlighted
                    ? (hasFocus ? 0x663B82F6 : 0x383B82F6)
                    : (hasFocus ? 0x403B82F6 : 0x243B82F6);
            headerRow.setBackground(
                    ReceiverUiUtils.createRoundedBackground(color, 18, stroke, hasFocus ? 3 : 2)
            );
            headerRow.setScaleX(hasFocus ? 1.02F : 1.0F);
            headerRow.setScaleY(hasFocus ? 1.02F : 1.0F);
        }
    }

    /**
     * The wifi icon and badge use currentColor; the badge background keeps that color's RGB with
     * alpha 0x24 for the fill and 0x55 for the border, e.g. green 0xFF16C74A gives fill 0x2416C74A
     * and stroke 0x5516C74A. Active rows show a blue hint; otherwise state 2 makes hint icon and
     * text red, state 3 orange, and other states keep an orange icon with secondary-colored text.
     */
    public final void updateColors() {
        int color = this.currentColor();
        wifiIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (active) {
            hintIcon.setColorFilter(0xFF3B82F6, PorterDuff.Mode.SRC_IN);
            hintText.setTextColor(0xFF3B82F6);
            networkDetail.setTextColor(color);
            int rgb = color & 0xFFFFFF;
            networkDetail.setBackground(
                    ReceiverUiUtils.createRoundedBackground(0x24000000 | rgb, 8, 0x55000000 | rgb, 1)
            );
        } else {
            int iconColor = state == 2
                    ? 0xFFB62628
                    : 0xFFFF8A24;
            hintIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            int textColor;
            if (state == 2) {
                textColor = 0xFFB62628;
            } else {
                textColor = state == 3 ? 0xFFFF8A24 : theme.secondaryText;
            }
            hintText.setTextColor(textColor);
            networkDetail.setTextColor(color);
            int rgb = color & 0xFFFFFF;
            networkDetail.setBackground(
                    ReceiverUiUtils.createRoundedBackground(0x24000000 | rgb, 8, 0x55000000 | rgb, 1)
            );
        }
    }

    /**
     * Base colors are set first and updateColors then overrides the icon and hint tints for the
     * current state, so this order must be kept.
     */
    public final void setTheme(Theme newTheme) {
        theme = newTheme != null ? newTheme : Theme.defaults();
        wifiIcon.setColorFilter(theme.primaryText);
        statusText.setTextColor(theme.primaryText);
        networkName.setTextColor(theme.secondaryText);
        hintText.setTextColor(theme.secondaryText);
        hintIcon.setColorFilter(0xFFFF8A24, PorterDuff.Mode.SRC_IN);
        updateColors();
        updateFocusStyle();
    }

    /**
     * networkLabel must not be null; a blank label, like a blank hint, falls back to the default
     * text. Values are normalized first and views are touched only when some text or the state
     * differs, so rebinding the same data does nothing. The icon comes from
     * AirPlayStatusCodes.statusOrdinal: ordinals 1 to 4 each have a drawable, anything else the
     * default one.
     */
    public final void bind(int state, String status, String networkLabel, String detail, String hintMessage) {
        String statusValue = status != null ? status : "";
        String networkValue = networkLabel.trim().length() != 0 ? networkLabel.trim() : "当前网络";
        String detailValue = detail != null ? detail.trim() : "";
        String hintValue = hintMessage != null && hintMessage.trim().length() != 0 ? hintMessage.trim() : "请将手机/电脑与电视连到同一个网络";
        if (state == 0) {
            // State 0 is treated as 1, the initial value.
            state = 1;
        }

        if (!TextUtils.equals(statusText.getText(), statusValue)
                || !TextUtils.equals(networkName.getText(), networkValue)
                || !TextUtils.equals(networkDetail.getText(), detailValue)
                || !TextUtils.equals(hintText.getText(), hintValue)
                || this.state != state) {
            ReceiverUiUtils.setTextIfChanged(statusText, statusValue);
            ReceiverUiUtils.setTextIfChanged(networkName, networkValue);
            // Reapplied on every change so the status stays capped at 643 px.
            statusText.setMaxWidth(643);
            ReceiverUiUtils.setTextIfChanged(networkDetail, detailValue);
            // The badge is shown only for a non-empty trimmed detail.
            networkDetail.setVisibility(detailValue.length() != 0 ? View.VISIBLE : View.GONE);
            ReceiverUiUtils.setTextIfChanged(hintText, hintValue);
            this.state = state;
            int icon;
            switch (AirPlayStatusCodes.statusOrdinal(state)) {
                case 1:
                    icon = R.drawable.ic_network_status_1;
                    break;
                case 2:
                    icon = R.drawable.ic_network_status_2;
                    break;
                case 3:
                    icon = R.drawable.ic_network_status_3;
                    break;
                case 4:
                    icon = R.drawable.ic_network_status_4;
                    break;
                default:
                    icon = R.drawable.ic_network_status_default;
            }

            wifiIcon.setImageResource(icon);
            // Runs after this.state is stored because currentColor reads it.
            updateColors();
        }
    }

    public final int currentColor() {
        if (state == 2) {
            return 0xFFB62628;
        } else if (state == 3) {
            return 0xFFFF8A24;
        } else {
            return (state == 4 || state == 5) ? 0xFF16C74A : theme.primaryText;
        }
    }
}
