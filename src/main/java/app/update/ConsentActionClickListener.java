/*
 * Handles two kinds of click. In mode 0 it builds and shows a confirmation dialog for withdrawing
 * consent to the user agreement and privacy policy, then wires its cancel and confirm buttons. Any
 * other mode forwards to AppUpdater.openMarket with the stored update target and notice. In mode 0
 * the MainActivity is reached through the legal controller's factory. The confirmation dialog's
 * dismiss listener gets a shared one-element flag and a PlayerTaskRunnable built from the legal
 * dialog and status view.
 */
package app.update;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.task.PlayerTaskRunnable;
import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * In mode 0, owner is a LegalDialogController, first an AlertDialog and second a TextView. In any
 * other mode they are AppUpdater, the update target (ConnectionGuard) and UpdateNotice.
 */
public final class ConsentActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object first;
    public final Object second;

    public ConsentActionClickListener(int mode, Object owner, Object first, Object second) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                LegalDialogController legal = (LegalDialogController) this.owner;
                CastSettingsController settings = legal.factory;
                MainActivity ma2 = settings.activity;
                // canShowDialogs is checked again below, together with destroyed and isFinishing,
                // so no dialog is built for an activity that is closing.
                if (ma2.canShowDialogs()) {
                    TextView statusView = (TextView) this.second;
                    AlertDialog legalDialog = (AlertDialog) this.first;
                    // Built before the dialog and handed only to the dismiss listener, along with
                    // the controller, the original legal dialog and its status view.
                    final PlayerTaskRunnable r2 = new PlayerTaskRunnable(21, legal, legalDialog, statusView);
                    if (!ma2.destroyed && !ma2.isFinishing() && ma2.canShowDialogs()) {
                        LinearLayout linearLayout = ma2.createDialogLayout();
                        linearLayout.addView(ReceiverUiUtils.titleView(
                                ma2,
                                "撤回同意",
                                ma2.palette
                        ));
                        linearLayout.addView(ReceiverUiUtils.messageView(
                                ma2,
                                "撤回后将停止投屏接收并退出。再次使用需重新同意用户协议和隐私政策；设备上的其他数据不会因此自动删除。",
                                ma2.palette
                        ));
                        ViewGroup buttonRow = ReceiverUiUtils.buttonRow(ma2);
                        View cancelButton = ma2.createDialogButton("取消", true);
                        View confirmButton = ma2.createDialogButton("确认撤回", false);
                        buttonRow.addView(cancelButton, ReceiverUiUtils.buttonLayoutParams(ma2));
                        buttonRow.addView(confirmButton, ReceiverUiUtils.buttonLayoutParams(ma2));
                        linearLayout.addView(buttonRow);
                        // The layout holds title, message and the two-button row, and is set as
                        // the dialog's whole content view.
                        AlertDialog confirmDialog = new AlertDialog.Builder(ma2).setView(linearLayout).create();
                        // A one-element array lets the confirm-button listener and the dismiss
                        // listener share one mutable flag. It starts false.
                        final boolean[] arr = new boolean[]{false};
                        confirmDialog.setOnDismissListener(new DialogDismissListener(1, ma2, arr, r2));
                        // One action instance is given to both the cancel and the confirm
                        // listener.
                        MainActivityAction action = new MainActivityAction(ma2, 7);
                        cancelButton.setOnClickListener(new DispatchClickListener(ma2, confirmDialog, action));
                        confirmButton.setOnClickListener(new WithdrawClickListener(ma2, arr, confirmDialog, action));
                        UpdateDialogBuilder.prepareWindow(confirmDialog);
                        MainActivity.showDialog(confirmDialog, linearLayout, -2);
                        // Focus is requested after the dialog is shown, so the first key press
                        // lands on cancel rather than on confirm.
                        cancelButton.requestFocus();
                    }
                }
                return;
            default:
                ((AppUpdater) this.owner).openMarket((ConnectionGuard) this.first, (UpdateNotice) this.second);
                return;
        }
    }
}
