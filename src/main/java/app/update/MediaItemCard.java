package app.update;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.access.CommandRouter;
import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * The settings menu of the home screen (identity: the settings controller, action: the settings
 * store). Each row is a focusable line whose clicks go to MainMenuClickListener or SettingToggle.
 */
public final class MediaItemCard {
    public final Object identity;
    public final Object action;
    public final LinearLayout list;
    public boolean loading;
    public AlertDialog dialog;
    public Object source;
    public Object payloadFingerprint;
    public Object mediaKind;
    public Object mediaItem;

    public MediaItemCard(CastSettingsController identity, LegalAcceptanceStore action) {
        this.identity = identity;
        this.action = action;
        this.list = new LinearLayout(identity.activity);
        this.list.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A media-operation request (not a menu): who sent it (source), the command, the operation
     * key (identity), the payload fingerprint, the media kind, the media and whether it starts
     * playing (loading).
     */
    public MediaItemCard(String source, String command, app.cast.OperationKey key, String payloadFingerprint,
            String mediaKind, app.capability.MediaSource2 media, boolean autoplay) {
        this.identity = key;
        this.action = command;
        this.list = null;
        this.source = source;
        this.payloadFingerprint = payloadFingerprint;
        this.mediaKind = mediaKind;
        this.mediaItem = media;
        this.loading = autoplay;
    }

    /** A row that runs MainMenuClickListener with the given action. */
    public LinearLayout addMenuRow(String title, int menuAction) {
        LinearLayout row = newRow(title, "");
        row.setOnClickListener(new MainMenuClickListener(this, menuAction));
        return row;
    }

    /** A row that flips a setting (SettingToggle kind 2 quality enhancement, 3 boot autostart) and shows its value. */
    public LinearLayout addToggleRow(String title, int kind, boolean enabled) {
        LinearLayout row = newRow(title, enabled ? "开启" : "关闭");
        final TextView value = (TextView) row.getChildAt(1);
        final SettingToggle toggle = new SettingToggle(this, kind);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle.toggleSetting(value);
            }
        });
        return row;
    }

    /**
     * A row that opens a picker for one setting (ChoiceItem kind 0 publish mode, 1 player, 2 video
     * end); the picker's router writes the choice and the row shows the stored value.
     */
    public LinearLayout addPickerRow(final String title, final int kind, final Enum current, final Object[] options) {
        LinearLayout row = newRow(title, CommandRouter.formatLabel(displayName(current)));
        final TextView value = (TextView) row.getChildAt(1);
        final MainActivity activity = ((CastSettingsController) identity).activity;
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommandRouter router = new CommandRouter(activity, activity.settings, activity.mainThreadQueue,
                        (CastSettingsController) identity);
                // The picker tells its setting by the update kind: 18 publish mode, 19 player, 17 video end.
                analytics.AnalyticsListener2 update = new analytics.AnalyticsListener2(kind == 0 ? 18 : kind == 1 ? 19 : 17);
                router.showPickerDialog(title, options, current, update, new ChoiceItem(kind, router, value));
            }
        });
        return row;
    }

    public static String displayName(Enum value) {
        if (value instanceof PublishMode) return ((PublishMode) value).getDisplayName();
        if (value instanceof PlayerType) return ((PlayerType) value).getDisplayName();
        if (value instanceof EndAction) return ((EndAction) value).getDisplayName();
        return String.valueOf(value);
    }

    public LinearLayout newRow(String title, String value) {
        MainActivity activity = ((CastSettingsController) identity).activity;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setClickable(true);
        row.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10));
        TextView label = activity.createLabel(title, 17, false, activity.theme.textColor);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueView = activity.createLabel(value, 15, false, activity.theme.secondaryTextColor);
        row.addView(valueView);
        row.setOnFocusChangeListener(new ViewFocusListener(this, row, 1));
        applyRowStyle(row, false);
        list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52)));
        return row;
    }

    /** A focused row takes the selection colours of the theme. */
    public void applyRowStyle(LinearLayout row, boolean focused) {
        MainActivity activity = ((CastSettingsController) identity).activity;
        Theme theme = activity.theme;
        row.setBackground(MainActivity.roundedBackground(activity, focused ? theme.selectedBackground : 0,
                activity.dp(8), theme.selectedStroke, focused ? activity.dp(2) : 0));
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(focused ? theme.selectedText : (i == 0 ? theme.textColor : theme.secondaryTextColor));
            }
        }
    }

    /** An icon button: the layout takes the row style and the icon follows the text colour. */
    public void applyButtonStyle(LinearLayout layout, ImageView icon, boolean focused) {
        applyRowStyle(layout, focused);
        Theme theme = ((CastSettingsController) identity).activity.theme;
        icon.setColorFilter(focused ? theme.selectedText : theme.textColor);
    }
}
