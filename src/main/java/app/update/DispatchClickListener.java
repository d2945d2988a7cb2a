/*
 * Routes a View click to one of five actions picked by the mode fixed at construction. Mode 0
 * dismisses a dialog, and mode 1 has an AppUpdater dismiss and remember an UpdateNotice. Mode 2
 * opens a URL through an UpdateDialogBuilder's activity, mode 3 builds and shows a QR help dialog,
 * and any other mode opens the system settings screen. The owner and arg fields are untyped and
 * are cast in onClick according to mode, so a mode paired with the wrong argument types fails with
 * ClassCastException only when clicked. The QR dialog attaches another listener of this class, in
 * mode 2, to its link text.
 */
package app.update;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.system.DismissHandler;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

public final class DispatchClickListener implements View.OnClickListener {
	/**
	 * Picks the branch in onClick. Values 0 to 3 have their own cases, and 4 or any other value
	 * falls to the default branch.
	 */
	public final int mode;
	public final Object owner;
	public final Object arg;

	/**
	 * Mode 0 constructor: a click only dismisses alertDialog.
	 */
	public DispatchClickListener(MainActivity mainActivity, AlertDialog alertDialog, MainActivityAction mainActivityAction) {
		this.mode = 0;
		this.owner = mainActivity;
		this.arg = alertDialog;
	}

	/**
	 * Mode 4 constructor, served by the default branch: opens system settings from mainActivity
	 * and reports a failure in logHolder's status text.
	 */
	public DispatchClickListener(ReceiverHintView logHolder, MainActivity mainActivity) {
		this.mode = 4;
		this.arg = logHolder;
		this.owner = mainActivity;
	}

	/**
	 * Generic constructor. The caller must pair the mode with the owner and argument types onClick
	 * casts for it, e.g. (UpdateDialogBuilder, String url, 2) or (UpdateDialogBuilder, TextView,
	 * 3).
	 */
	public DispatchClickListener(Object object, Object object2, int mode) {
		this.mode = mode;
		this.owner = object;
		this.arg = object2;
	}

	@Override
	public final void onClick(View view) {
		final Object argument = this.arg;
		Object target = this.owner;
		switch(this.mode) {
			case 0:
				((AlertDialog) argument).dismiss();
				return;
			case 1:
				((AppUpdater) target).dismissAndRemember((UpdateNotice) argument);
				return;
			case 2:
				final String url = (String) argument;
				final UpdateDialogBuilder linkBuilder = (UpdateDialogBuilder) target;
				linkBuilder.getClass();
				try {
					linkBuilder.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
					return;
				} catch (ActivityNotFoundException | SecurityException e) {
					return;
				}
			case 3:
				UpdateDialogBuilder qrBuilder = (UpdateDialogBuilder) target;
				// Marks the builder busy before the QR dialog is built.
				qrBuilder.busy = true;
				Context context = qrBuilder.activity;
				// The same string feeds the QR encoder and is shown as the tappable link, so the
				// code and the link always agree.
				String qrText = context.getString(R.string.help_qr_url);
				CastSettingsController controller = qrBuilder.factory;
				MainActivity activity = controller.activity;
				LinearLayout layout = activity.createDialogLayout();
				layout.addView(ReceiverUiUtils.createTitleText(activity, context.getString(R.string.help_qr_title), activity.theme));
				ImageView qrView = new ImageView(context);
				qrView.setImageBitmap(ReceiverUiUtils.renderQrBitmap(QrEncoder.encode(qrText)));
				qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				qrView.setBackgroundColor(Color.WHITE);
				qrView.setContentDescription(context.getString(R.string.help_qr_description));
				int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
				int size;
				// The QR side is 180dp capped at a third of the screen height. For example, if
				// dp(180) is 540px on a 1080px-tall screen, 1080/3 = 360 is used. A non-positive
				// height falls back to plain 180dp.
				if (heightPixels > 0) {
					size = Math.min(controller.dp(180), heightPixels / 3);
				} else {
					size = controller.dp(180);
				}

				LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(size, size);
				qrParams.gravity = Gravity.CENTER_HORIZONTAL;
				qrParams.setMargins(0, controller.dp(14), 0, controller.dp(10));
				layout.addView(qrView, qrParams);
				TextView linkView = controller.createOptionView(qrText);
				linkView.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				linkParams.bottomMargin = controller.dp(16);
				layout.addView(linkView, linkParams);
				LinearLayout buttonRow = MainActivity.createRowLayout(activity);
				buttonRow.setGravity(Gravity.CENTER);
				View closeButton = activity.createDialogButton("关闭", false);
				buttonRow.addView(closeButton, new LinearLayout.LayoutParams(controller.dp(136), controller.dp(46)));
				layout.addView(buttonRow);
				// Listeners are attached after create() because the close listener needs the
				// dialog instance.
				AlertDialog dialog = new android.app.AlertDialog.Builder(context).setView(layout).create();
				// Tapping the link reuses mode 2 to open qrText.
				linkView.setOnClickListener(new DispatchClickListener(qrBuilder, qrText, 2));
				closeButton.setOnClickListener(new DialogDismissClickListener(dialog, 0));
				// The link and the close button each get a DpadFocusKeyListener that points at the
				// other one.
				linkView.setOnKeyListener(new DpadFocusKeyListener(closeButton, 0));
				closeButton.setOnKeyListener(new DpadFocusKeyListener(linkView, 1));
				UpdateDialogBuilder.bindBackKey(dialog);
				// The dismiss handler receives the builder and this listener's arg as a TextView,
				// so mode 3 requires arg to be a TextView.
				dialog.setOnDismissListener(new DismissHandler(qrBuilder, (TextView) argument, 3));
				activity.getClass();
				MainActivity.presentDialogAt(dialog, layout, -2);
				// Focus starts on the close button once the dialog is shown.
				closeButton.requestFocus();
				break;
			default:
				// Default branch (mode 4 or any unlisted mode). Any RuntimeException from
				// startActivity, ActivityNotFoundException included, is caught and turned into a
				// message in the hint view.
				MainActivity mainActivity = (MainActivity) target;
				ReceiverHintView logHolder = (ReceiverHintView) argument;
				logHolder.getClass();

				try {
					mainActivity.startActivity(new Intent("android.settings.SETTINGS"));
				} catch (RuntimeException e) {
					logHolder.statusText.setText(R.string.settings_unavailable);
				}
		}
	}
}
