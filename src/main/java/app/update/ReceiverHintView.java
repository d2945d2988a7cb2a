/*
 * Builds the receiver's hint panel in one of two layouts: a full one with a title, a status line
 * and two buttons, or a compact one with a single status line and a hidden action view. setReady
 * switches the status text between ready and not ready and moves focus to the action button when
 * ready.
 */
package app.update;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

/**
 * 接收端的扫码提示与操作按钮布局。
 */
public final class ReceiverHintView extends LinearLayout {
    public final TextView statusText;
    public final TextView actionButton;

    /**
     * Builds a title, the status line and two buttons. The action button's clicks go to the
     * action through ActionClickListener kind 2 (which runs it). The second button's clicks go to
     * DispatchClickListener (mode 4, system settings).
     */
    public ReceiverHintView(MainActivity activity, MainActivityAction controller) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Padding here and in the compact layout is in raw pixels, not dp.
        setPadding(40, 24, 40, 24);
        setBackgroundColor(Color.rgb(18, 22, 31));
        TextView titleText = new TextView(activity);
        titleText.setText(R.string.hint_title);
        titleText.setTextSize(24f);
        titleText.setTextColor(Color.WHITE);
        addView(titleText);
        statusText = new TextView(activity);
        statusText.setText(R.string.hint_status_ready);
        statusText.setTextColor(0xFFCCCCCC);
        statusText.setTextSize(17f);
        statusText.setPadding(0, 20, 0, 20);
        addView(statusText);
        actionButton = new Button(activity);
        actionButton.setId(R.id.hint_action_button);
        actionButton.setText(R.string.hint_action);
        actionButton.setOnClickListener(new ActionClickListener(2, controller));
        addView(actionButton);
        Button secondaryButton = new Button(activity);
        secondaryButton.setText(R.string.hint_secondary);
        secondaryButton.setOnClickListener(new DispatchClickListener(this, activity));
        addView(secondaryButton);
    }

    public void setReady(boolean ready) {
        View button = (Button) actionButton;
        // The button is enabled whatever the argument; only the status text and focus depend on
        // ready.
        button.setEnabled(true);
        statusText.setText(ready ? R.string.hint_status_ready : R.string.hint_status_not_ready);
        if (ready) {
            button.requestFocus();
        }
    }

    /**
     * Takes no controller, so this layout attaches no click listeners.
     */
    public ReceiverHintView(MainActivity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The compact layout starts with the scan-support message on one line, at least 360 pixels
        // wide.
        statusText = ReceiverUiUtils.createTextViewPx(activity, "支持微信、示例应用扫码", 24, false);
        statusText.setGravity(Gravity.CENTER);
        statusText.setSingleLine(true);
        statusText.setMinWidth(360);
        statusText.setPadding(28, 12, 28, 12);
        addView(statusText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The action view here is a TextView built with empty text and then hidden with GONE, so
        // it takes no space.
        actionButton = ReceiverUiUtils.createTextViewPx(activity, "", 21, false);
        actionButton.setGravity(Gravity.CENTER);
        addView(actionButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        statusText.setText("支持微信、示例应用扫码");
        actionButton.setText("");
        actionButton.setVisibility(View.GONE);
    }
}
