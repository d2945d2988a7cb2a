/*
 * Handles two dialog buttons chosen by mode. Mode 0 withdraws legal consent: it sets the shared
 * result flag, closes the dialog and saves the withdrawal under the preferences lock. It then runs
 * the callback and shows a long toast if the write did not commit. Any other mode enqueues a
 * PlayerTaskRunnable carrying the chosen item, callback object and dialog on the router's
 * TaskQueue.
 */
package app.update;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import app.access.CommandRouter;
import app.task.PlayerTaskRunnable;
import app.queue.TaskQueue;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class WithdrawClickListener implements View.OnClickListener {
	public final int mode;
	public final Object owner;
	public final Object result;
	public final Object callback;
	public final AlertDialog dialog;

	public WithdrawClickListener(MainActivity mainActivity, boolean[] booleans, AlertDialog alertDialog, MainActivityAction mainActivityAction) {
		this.mode = 0;
		this.owner = mainActivity;
		this.result = booleans;
		this.dialog = alertDialog;
		this.callback = mainActivityAction;
	}

	public WithdrawClickListener(CommandRouter commandRouter, ChoiceItem choiceItem, Object object, AlertDialog alertDialog) {
		this.mode = 1;
		this.owner = commandRouter;
		this.result = choiceItem;
		this.callback = object;
		this.dialog = alertDialog;
	}

	@Override
	public final void onClick(View view) {
		switch(this.mode) {
			case 0:
				MainActivity mainActivity = (MainActivity) this.owner;
				mainActivity.getClass();
				boolean stored = false;
				((boolean[]) this.result)[0] = true;
				this.dialog.dismiss();
				LegalAcceptanceStore consentStore = mainActivity.settings;
				synchronized (LegalAcceptanceStore.prefsLock) {
					consentStore.legalStateKnown = true;
					try {
						// commit() writes synchronously, and its result alone decides the toast.
						// The callback runs whether or not the write succeeded.
						stored = consentStore.prefs.delegate.edit().putBoolean("legal_withdrawn", true).commit();
					} catch (RuntimeException e) {
						// the withdrawal stays unsaved; reported below
					}
				}
				((MainActivityAction) this.callback).run();
				if (!stored) {
					Toast.makeText(mainActivity.getApplicationContext(), "撤回记录未保存；本次接收已停止，重启后同意状态可能恢复", Toast.LENGTH_LONG).show();
				}
				return;
			default:
				CommandRouter router = (CommandRouter) this.owner;
				router.getClass();
				ChoiceItem item = (ChoiceItem) this.result;
				PlayerTaskRunnable task = new PlayerTaskRunnable(27, item, this.callback, this.dialog);
				((TaskQueue) router.registry).enqueue(task);
		}
	}
}
