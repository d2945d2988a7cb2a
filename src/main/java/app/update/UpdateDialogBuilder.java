/*
 * Holds the state and view helpers for an update dialog: title and value rows, an action row with
 * an option view, and a channel label read from manifest metadata. refreshStatus rewrites the
 * version text and the primary button from a ProjectionSettings, and it works only after the
 * dialog has set versionText, primaryButton and secondaryButton. Static helpers install the
 * back-key handler, format byte counts, detect the bottom of a ScrollView for ScrollKeyListener2
 * and clear the window background.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.system.DialogKeyHandler;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class UpdateDialogBuilder {
    /** Set once the user has opened a legal link from a dialog of this builder. */
    public boolean userActed;
    public boolean keepOpen;
    public AlertDialog dialog;
    public final MainActivity activity;
    public boolean busy;
    public final CastSettingsController factory;
    /**
     * primaryButton, secondaryButton and versionText are set from outside when the dialog is
     * built. refreshStatus does nothing while any of them is null.
     */
    public TextView primaryButton;
    public boolean ready;
    public TextView secondaryButton;
    public TextView versionText;
    /** Dialog view state that DismissHandler clears with the dialog; keyDown records a key press in it (KeyHandler). */
    public android.view.View contentView;
    public android.view.View messageView;
    public android.view.View focusView;
    public boolean keyDown;
    public boolean resolved;

    public UpdateDialogBuilder(MainActivity activity, CastSettingsController factory) {
        this.activity = activity;
        this.factory = factory;
    }

    public static void bindBackKey(AlertDialog target) {
        // Uses DialogKeyHandler mode 2 with the dialog itself as the handler's target.
        target.setOnKeyListener(new DialogKeyHandler(2, target));
    }

    public static String formatBytes(long bytes) {
        // Zero or negative sizes get a fixed placeholder string. Otherwise bytes are cut to whole
        // megabytes by two integer divisions: 5,500,000 bytes gives 5, and anything under
        // 1,048,576 gives 0.
        if (bytes <= 0) return "\u672a\u83b7\u53d6";
        return AirPlayStatusCodes.appendUnit(new StringBuilder(), bytes / 1024 / 1024, " MB");
    }

    public static boolean isAtBottom(ScrollView scrollView) {
        int childCount = scrollView.getChildCount();
        // An empty ScrollView counts as being at the bottom.
        if (childCount == 0) {
            return true;
        }
        // The max with 0 makes content shorter than the view always count as bottom. With a 1200
        // px child in a 400 px view, the bottom starts at scrollY 800.
        return scrollView.getScrollY() >= Math.max(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
    }

    /**
     * Before layout the height is 0, so the fixed dp(72) is used. After layout it is
     * half the content height, never below dp(56).
     */
    public int getPanelHeight(ScrollView contentArea) {
        CastSettingsController castSettingsController = this.factory;
        if (contentArea.getHeight() <= 0) {
            return castSettingsController.dp(72);
        }
        // For example, a 300 px area gives 150 px unless dp(56) is larger.
        return Math.max(castSettingsController.dp(56), contentArea.getHeight() / 2);
    }

    public LinearLayout addInfoRow(LinearLayout container, String title, String text) {
        LinearLayout rowContainer = new LinearLayout(this.activity);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        rowContainer.setGravity(Gravity.CENTER_VERTICAL);
        CastSettingsController castSettingsController = this.factory;
        rowContainer.setMinimumHeight(castSettingsController.dp(28));
        // The title gets ": " appended and keeps its natural width. The value takes weight 1 and
        // wraps over several lines in the remaining width.
        String titleText = title + ": ";
        Theme theme = castSettingsController.activity.theme;
        TextView titleView = castSettingsController.createBodyText(theme.secondaryTextColor, titleText);
        TextView infoView = castSettingsController.createBodyText(theme.secondaryTextColor, text);
        titleView.setIncludeFontPadding(false);
        infoView.setIncludeFontPadding(false);
        infoView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        infoView.setSingleLine(false);
        infoView.setLineSpacing(0.0f, 1.12f);
        rowContainer.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowContainer.addView(infoView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(0, 0, 0, castSettingsController.dp(2));
        container.addView(rowContainer, rowLayoutParams);
        // Returns the row itself, not the value view.
        return rowContainer;
    }

    public TextView addActionRow(LinearLayout container, String title) {
        LinearLayout rowContainer = new LinearLayout(this.activity);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        rowContainer.setGravity(Gravity.CENTER_VERTICAL);
        CastSettingsController castSettingsController = this.factory;
        rowContainer.setMinimumHeight(castSettingsController.dp(30));
        String titleText = title.concat(": ");
        Theme theme = castSettingsController.activity.theme;
        TextView titleView = castSettingsController.createBodyText(theme.secondaryTextColor, titleText);
        titleView.setIncludeFontPadding(false);
        // Unlike addInfoRow, this returns the fixed 76x34 dp option view rather than the row, so
        // the caller can attach behaviour to it.
        TextView actionView = castSettingsController.createOptionView("\u67e5\u770b");
        actionView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        rowContainer.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowContainer.addView(actionView, new LinearLayout.LayoutParams(castSettingsController.dp(76), castSettingsController.dp(34)));
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(0, 0, 0, castSettingsController.dp(2));
        container.addView(rowContainer, rowLayoutParams);
        return actionView;
    }

    public String getChannelLabel() {
        String fallback = "official";
        Context context = this.activity;
        try {
            // Flag 128 is PackageManager.GET_META_DATA; without it, metaData is not filled in.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (bundle == null) {
                return fallback;
            }
            Object rawValue = bundle.get("com.jalrobex.labi.cast.receiver.APP_CHANNEL");
            String label = rawValue == null ? "" : String.valueOf(rawValue).trim();
            // A missing or blank channel becomes the fallback.
            if (label.length() == 0) label = fallback;
            Object rawValue2 = bundle.get("com.jalrobex.labi.cast.receiver.APP_CHANNEL_NAME");
            String label2 = rawValue2 == null ? "" : String.valueOf(rawValue2).trim();
            // A distinct display name is shown with the channel in parentheses: name "Store A"
            // with channel "store" gives "Store A (store)". A blank or equal name returns the
            // channel alone.
            if (label2.length() != 0 && !label2.equals(label)) {
                return label2 + " (" + label + ")";
            }
            return label;
        } catch (Throwable unused) {
            return fallback;
        }
    }

    public void refreshStatus(ProjectionSettings settings, boolean animate) {
        String status;
        if (versionText == null || primaryButton == null || secondaryButton == null) {
            return;
        }
        int kind = settings.kind;
        String tag2;
        // settings.kind is mapped through AirPlayStatusCodes.ordinal. Case 2 and unmatched values
        // leave the status empty, so only the version line shows.
        switch (AirPlayStatusCodes.ordinal(kind)) {
            case 0:
                status = "当前版本不参与在线升级";
                break;
            case 1:
                status = "正在检查更新…";
                break;
            case 2:
            default:
                status = "";
                break;
            case 3:
                // The version shown is tag when non-empty, else limit when positive, else nothing;
                // tag "" with limit 42 appends "42".
                String tag = settings.tag;
                int progress = settings.limit;
                StringBuilder sb = new StringBuilder("发现新版本 ");
                if (tag.length() > 0) {
                    tag2 = tag;
                } else if (progress > 0) {
                    tag2 = String.valueOf(progress);
                } else {
                    tag2 = "";
                }
                status = sb.append(tag2).toString();
                break;
            case 4:
                String tag3 = settings.tag;
                int progress2 = settings.limit;
                StringBuilder sb2 = new StringBuilder("正在下载 ");
                if (tag3.length() > 0) {
                    tag2 = tag3;
                } else if (progress2 > 0) {
                    tag2 = String.valueOf(progress2);
                } else {
                    tag2 = "";
                }
                status = sb2.append(tag2).toString();
                break;
            case 5:
                status = "升级包已下载，等待安装";
                break;
            case 6:
                status = "检查失败";
                break;
        }
        StringBuilder subtitle = new StringBuilder("2.4.2\uff08release\uff09");
        if (status.length() != 0) {
            // A non-empty status goes on a second line under the fixed version text.
            subtitle.append('\n').append(status);
        }
        versionText.setText(subtitle.toString());
        int type = settings.level;
        // Level 1 hides the primary button and makes it neither focusable nor clickable. Every
        // other level shows it, even with the empty label from the default case.
        boolean enabled = type != 1;
        TextView button = primaryButton;
        String str;
        switch (AirPlayStatusCodes.ordinal(type)) {
            case 1:
                str = "检查更新";
                break;
            case 2:
                str = "更新";
                break;
            case 3:
                str = "继续安装";
                break;
            case 4:
                str = "重新检查";
                break;
            default:
                str = "";
                break;
        }
        button.setText(str);
        primaryButton.setVisibility(!enabled ? View.GONE : View.VISIBLE);
        button.setFocusable(enabled);
        button.setClickable(enabled);
        // Focus moves off the hidden button to secondaryButton so the dialog keeps a focused view.
        // Otherwise, only when animate is set, levels 3, 4 and 5 focus the primary button and the
        // rest focus the secondary one.
        if (!enabled && button.hasFocus()) {
            secondaryButton.requestFocus();
        } else if (animate) {
            if ((type == 3 || type == 4 || type == 5) && enabled) {
                button.requestFocus();
            } else {
                secondaryButton.requestFocus();
            }
        }
    }

    /** How far one remote key press scrolls: two thirds of the visible height, at least one pixel. */
    public int scrollStep(android.widget.ScrollView scrollView) {
        // A 600 px view steps 400 px, and a view not yet laid out (height 0) steps 1.
        return Math.max(1, scrollView.getHeight() * 2 / 3);
    }

    /** A dialog window without its own frame, so the layout's card is what shows. */
    public static void prepareWindow(AlertDialog dialog) {
        android.view.Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
}
