/*
 * Runs one of nineteen deferred actions chosen by mode, casting target and arg per branch. The
 * actions cover several areas: focusing an EditText or showing its keyboard, resetting or building
 * the device-name dialog, and gating queued runnables. Others collect network info and post a
 * result, refresh home status and Wi‑Fi tracking, finish an update check, or forward endpoints and
 * failure reasons to media routing objects. Mode 7 itself posts follow-up work to the activity's
 * main handler, and mode 12 posts to a Handler given in arg. A target/arg pair that doesn't fit
 * the mode fails with ClassCastException only when run.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.access.CommandRouter;
import app.cache.media.CodecFactory;
import app.cache.net.PlaybackEvent;
import app.cache.net.ReceiverRuntime;
import app.cast.ReceiverEndpoint;
import app.cast.timer.NetworkInfoCollector;
import app.capability.MediaSource2;
import app.playback.ComponentHolder;
import app.playback.PlaybackAdapter;
import app.task.PlayerTaskRunnable;
import app.task2.DispatchTask;
import cast.extension.GenerationGuard;
import cast.extension.MediaRoute;
import cast.extension.SourceWatcher;
import app.queue.TaskQueue;
import app.post.ResultPost;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class DispatchRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object arg;

	public DispatchRunnable(Object object, Object object2, int mode) {
		this.mode = mode;
		this.target = object;
		this.arg = object2;
	}

	@Override
	public final void run() {
		// Used only by mode 7, which must carry null forward when collection fails.
		NetworkInfoCollector networkInfo = null;
		switch(this.mode) {
			// Modes 0, 1 and 5 reach a ComponentHolder through different listener types and call
			// its focusWithDelay on the EditText.
			case 0:
				((NameInputKeyListener) this.target).owner.focusWithDelay((EditText) this.arg);
				break;
			case 1:
				((ComponentHolder) ((KeyNavigationListener) this.target).views).focusWithDelay((EditText) this.arg);
				break;
			case 2:
				DispatchTask inputTask = (DispatchTask) this.target;
				// getSystemService may return null, and then the keyboard request is skipped.
				InputMethodManager inputManager = (InputMethodManager) ((MainActivity) ((ComponentHolder) inputTask.target).owner).getSystemService("input_method");
				if (inputManager != null) {
					inputManager.showSoftInput((EditText) this.arg, 1);
				}
				break;
			case 3:
				// Mode 3 resets the device name from DeviceIdentity and closes the dialog. Any
				// Throwable from the lookup falls back to a fixed default name, so a name is
				// always set.
				CastSettingsController resetController = (CastSettingsController) ((DialogChoiceListener) this.target).host.store;
				MainActivity host = resetController.activity;
				String selected;
				host.getClass();

				try {
					selected = DeviceIdentity.deviceId(host);
				} catch (Throwable e) {
					selected = "蜡笔投屏";
				}
				resetController.setDeviceName(selected, false);
				((AlertDialog) this.arg).dismiss();
				break;
			case 4:
				// Mode 4 builds the custom-name dialog. arg is the current name, trimmed or made
				// empty before it goes into the field, with the cursor placed at the end.
				ComponentHolder holder = ((DialogButtonListener) ((DispatchTask) this.target).target).host;
				int dialogWidth = holder.computeDialogWidth();
				CastSettingsController controller = (CastSettingsController) holder.store;
				MainActivity activity = controller.activity;
				LinearLayout card = ReceiverUiUtils.createCardLayout(activity, dialogWidth, activity.theme);
				card.addView(ReceiverUiUtils.createTitleText(activity, "自定义设备名称", activity.theme));
				String nameRule = "最多 10 个中文字符；英文、数字两个算一个。";
				TextView ruleView = ReceiverUiUtils.createBodyText(activity, nameRule, activity.theme);
				card.addView(ruleView);
				MainActivity owner = (MainActivity) holder.owner;
				EditText input = new EditText(owner);
				input.setId(View.generateViewId());
				input.setSingleLine(true);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
				input.setText(ReceiverUiUtils.trimOrEmpty((String) this.arg));
				input.setSelection(input.getText().length());
				input.setTextColor(activity.theme.textColor);
				input.setHint("输入自定义名称");
				input.setHintTextColor(activity.theme.hintColor);
				input.setTextSize(18.0F);
				input.setPadding(controller.dp(12), 0, controller.dp(12), 0);
				input.setBackground(MainActivity.roundedBackground(activity, activity.theme.inputBackgroundColor, controller.dp(8), activity.theme.borderColor, 1));
				// With select-all on focus, typing after a refocus replaces the whole name.
				input.setSelectAllOnFocus(true);
				card.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, controller.dp(48)));
				TextView errorView = activity.createLabel("", 13, false, activity.theme.warningColor);
				errorView.setIncludeFontPadding(false);
				LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				errorParams.setMargins(0, controller.dp(6), 0, controller.dp(18));
				// The error line takes no space until it is shown.
				errorView.setVisibility(View.GONE);
				card.addView(errorView, errorParams);
				ViewGroup buttonRow = ReceiverUiUtils.createButtonRow(activity);
				TextView cancelButton = controller.createLabel("取消", false);
				TextView saveButton = controller.createLabel("保存", true);
				cancelButton.setId(View.generateViewId());
				saveButton.setId(View.generateViewId());
				buttonRow.addView(cancelButton, ReceiverUiUtils.createButtonParams(activity));
				buttonRow.addView(saveButton, ReceiverUiUtils.createButtonParams(activity));
				card.addView(buttonRow);
				AlertDialog nameDialog = new android.app.AlertDialog.Builder(owner).setView(card).create();
				// Save, the editor action, the text watcher and the key listener all get the same
				// input, error view and save button.
				saveButton.setOnClickListener(new DialogButtonListener(holder, input, nameDialog, 2));
				cancelButton.setOnClickListener(new DialogChoiceListener(holder, nameDialog, 2));
				input.setOnClickListener(new ViewClickListener(holder, input));
				input.setOnEditorActionListener(new EditorActionListener(holder, input, errorView, saveButton));
				input.addTextChangedListener(new TextChangeWatcher(holder, input, errorView, saveButton));
				input.setOnKeyListener(new NameInputKeyListener(holder, input, errorView, saveButton));
				// One KeyNavigationListener instance serves both buttons.
				KeyNavigationListener navigation = new KeyNavigationListener(holder, input);
				cancelButton.setOnKeyListener(navigation);
				saveButton.setOnKeyListener(navigation);
				// These explicit focus ids form a closed D-pad grid. Down from the input goes to
				// Save, and up from either button returns to the input. Left and right at the row
				// ends point back to the button itself, so focus stays in the row.
				input.setNextFocusDownId(saveButton.getId());
				cancelButton.setNextFocusUpId(input.getId());
				saveButton.setNextFocusUpId(input.getId());
				cancelButton.setNextFocusLeftId(cancelButton.getId());
				cancelButton.setNextFocusRightId(saveButton.getId());
				saveButton.setNextFocusLeftId(cancelButton.getId());
				saveButton.setNextFocusRightId(saveButton.getId());
				nameDialog.setOnShowListener(new InputDialogShowListener(holder, input, errorView, saveButton));
				// The holder keeps the open dialog in source, and the dismiss listener receives
				// that same dialog.
				holder.source = nameDialog;
				nameDialog.setOnDismissListener(new DialogDismissListener(0, holder, nameDialog, input));
				activity.getClass();
				MainActivity.presentDialogAt(nameDialog, card, dialogWidth);
				// getWindow() can be null, so the soft-input mode is set only when a window
				// exists.
				if (nameDialog.getWindow() != null) {
					nameDialog.getWindow().setSoftInputMode(21);
				}
				break;
			case 5:
				ComponentHolder clickHolder = ((ViewClickListener) this.target).target;
				clickHolder.focusWithDelay((EditText) this.arg);
				break;
			case 6:
				TaskQueue queue = (TaskQueue) this.target;
				// Mode 6 clears the flag before running arg. A second run for one set flag does
				// nothing, and a re-entrant run doesn't repeat arg.
				if (queue.pending) {
					queue.pending = false;
					((Runnable) this.arg).run();
				}
				break;
			case 7:
				PendingStartTask startTask = (PendingStartTask) this.target;
				startTask.getClass();

				// Runtime or linkage errors leave networkInfo null instead of aborting, and the
				// PlayerTaskRunnable is built and posted either way.
				try {
					Context appContext = ((ActivityConfigSource) startTask.callback).activity.getApplicationContext();
					networkInfo = NetworkInfoCollector.collect(appContext);
				} catch (RuntimeException | LinkageError e) {
					networkInfo = null;
				}

				PlayerTaskRunnable startRunnable = new PlayerTaskRunnable(20, startTask, (CodecFactory) this.arg, networkInfo);
				UpgradeResultHandler resultHandler = (UpgradeResultHandler) startTask.host;
				// The follow-up is posted to the main handler tagged with the handler's current
				// requestId.
				resultHandler.activity.mainHandler.post(new ResultPost(resultHandler, resultHandler.requestId, startRunnable, 5));
				break;
			case 8:
				ReceiverRuntime runtime = (ReceiverRuntime) this.target;
				// Mode 8 unregisters the forwarder, and a null runtime or forwarder makes it a
				// no-op.
				if (runtime != null) {
					ResultForwarder forwarder = (ResultForwarder) this.arg;
					if (forwarder != null) {
						runtime.removeListener(forwarder);
					}
				}
				break;
			case 9:
				DispatchTask statusTask = (DispatchTask) this.target;
				MainActivity statusActivity = ((ResultForwarder) statusTask.target).activity;
				// Prefers the live runtime state when the activity is resumed and has a runtime;
				// otherwise it uses the event carried in arg.
				statusActivity.onHomeStatusChanged(statusActivity.resumed && statusActivity.runtime != null ? statusActivity.runtime.currentState() : (PlaybackEvent) this.arg);
				break;
			case 10:
				PlaybackAdapter adapter = (PlaybackAdapter) this.target;
				// Mode 10 drops arg when the adapter reports its activity gone.
				if (!adapter.isActivityGone()) {
					((Runnable) this.arg).run();
				}
				break;
			case 11:
				UpgradeResultHandler networkHandler = (UpgradeResultHandler) this.target;
				MainActivity networkActivity = networkHandler.activity;
				// Mode 11 applies the info only if the activity is out of recovery mode, not
				// destroyed, has its main view and has a ready runtime. Otherwise the result is
				// discarded and no state changes.
				if (!networkActivity.recoveryMode && !networkActivity.destroyed && networkActivity.mainView != null && networkActivity.isRuntimeReady()) {
					networkActivity.networkInfo = (NetworkInfoCollector) this.arg;
					networkActivity.lastRefreshMillis = System.currentTimeMillis();
					IdleTimer timer = networkActivity.startupCoordinator;
					SampleSmoother smoother = timer.state;
					// On Wi‑Fi the timer turns active, and a key of pending and maxPending joined
					// by "|" goes to the smoother with maxHistory. For example, 3 and 5 give
					// "3|5".
					if (networkActivity.networkInfo != null && "WIFI".equalsIgnoreCase((String) networkActivity.networkInfo.networkType)) {
						timer.active = true;
						timer.lastMessage = (String) networkActivity.networkInfo.pending + "|" + networkActivity.networkInfo.maxPending;
						smoother.addSample(networkActivity.networkInfo.maxHistory, timer.lastMessage);
					} else {
						// Null info or a non‑Wi‑Fi type deactivates the timer and puts every
						// smoother field back to its start value: current and candidate become 1,
						// and the counts and indexes become 0.
						timer.active = false;
						timer.lastMessage = "";
						smoother.key = "";
						smoother.invalidCount = 0;
						smoother.current = 1;
						smoother.count = 0;
						smoother.writeIndex = 0;
						smoother.candidate = 1;
						smoother.candidateCount = 0;
					}

					networkActivity.applyNetworkInfo(networkActivity.networkInfo);
					networkActivity.maybeRequestWifiPermission();
					networkActivity.showLocationPrompt();
					// A refresh deferred earlier runs now, once, with the flag cleared first.
					if (networkActivity.pendingRefresh) {
						networkActivity.pendingRefresh = false;
						networkActivity.scheduleRuntimeRefresh(true);
					}
				}
				break;
			case 12:
				AppUpdater updater = (AppUpdater) this.target;
				updater.getClass();
				// Mode 12 posts a StepRunnable with mode 8 for this updater to the Handler in arg.
				StepRunnable step = new StepRunnable(updater, 8);
				((Handler) this.arg).post(step);
				break;
			case 13:
				AppUpdater checkUpdater = (AppUpdater) this.target;
				LinkState stored = checkUpdater.store.readUpdateTransaction();
				LinkState received = (LinkState) this.arg;
				// Mode 13 records the hash and launches the installer only if the stored
				// transaction matches the received response and its ttlSeconds exceeds the
				// installed version code. For example, 42 against 41 launches, but 41 against 41
				// does not.
				if (stored.matchesResponse(received.toResponse())
						&& stored.ttlSeconds > checkUpdater.host.installedVersionCode()) {
					checkUpdater.lastAcceptedHash = received.payloadHash;
					checkUpdater.launchSystemInstaller();
				}
				break;
			case 14:
				CommandRouter router = (CommandRouter) this.target;
				// Mode 14 compares references, so the router's session is cleared only if it is
				// still this exact dialog. Window flags are reapplied in every case.
				if ((AlertDialog) router.session == (AlertDialog) this.arg) {
					router.session = null;
				}

				CastSettingsController settingsController = (CastSettingsController) router.resolver;
				settingsController.getClass();
				settingsController.activity.applyWindowFlags();
				break;
			case 15:
				GenerationGuard guard = (GenerationGuard) this.target;
				MediaSource2 lostSource = (MediaSource2) this.arg;
				// Modes 15 and 17 report failures with fixed reason codes, while mode 16 and the
				// default pass an endpoint to handleEndpoint.
				guard.source.recordFailure("CONTROL_LOST", lostSource);
				break;
			case 16:
				((MediaRoute) this.target).handleEndpoint((ReceiverEndpoint) this.arg);
				break;
			case 17:
				MediaRoute route = (MediaRoute) this.target;
				route.listener.recordFailure("RECEIVER_UI_NOT_READY", ((SourceWatcher) this.arg).mediaSource);
				break;
			default:
				GenerationGuard endGuard = (GenerationGuard) this.target;
				endGuard.owner.handleEndpoint((ReceiverEndpoint) this.arg);
		}
	}
}
