/*
 * Runs one numbered deferred action against the main activity, so callers can post work as a
 * Runnable that carries only an activity and an action code. Most codes pass straight to one
 * activity method. A few read or change activity and session state directly. Code 1 does not act
 * itself but posts a new code 3 instance through runOnStage, and any code outside 0 to 11 finishes
 * the activity.
 */
package app.update;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;

/** Runs one of the main activity's deferred actions, selected by {@link #action}. */
public final class MainActivityAction implements Runnable {
    /**
     * Set at construction and switched on in run(); any value below 0 or above 11 reaches the
     * default branch, which finishes the activity.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only case 8 sets this; it stays false unless the stage is visible and no control panel
        // is showing.
        boolean enabled = false;
        switch (action) {
            case 0:
                {
                    activity.refreshConnection();
                    return;
                }
            case 1:
                {
                    MainActivity activity = this.activity;
                    // Hands the code 3 status check to the stage to run later instead of running
                    // it here.
                    activity.runOnStage(new MainActivityAction(activity, 3));
                    return;
                }
            case 2:
                {
                    // Dismisses the prompt's dialog at most once: the field is cleared, so a
                    // second run finds null and does nothing.
                    PromptController prompt = activity.prompt;
                    if (prompt != null) {
                        Dialog dialog = prompt.dialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            prompt.dialog = null;
                        }
                    }
                    return;
                }
            case 3:
                {
                    MainActivity activity = this.activity;
                    // Does nothing once the activity is destroyed, releasing, finishing or in the
                    // background, so a late post cannot touch torn-down views.
                    if (!activity.destroyed && !activity.releasing && !activity.isFinishing() && activity.foreground) {
                        // A snapshot state of 3 sends the activity to idle; any other state clears
                        // the pending restart, refreshes the status views and schedules the next
                        // refresh.
                        if (activity.receiverSession.snapshot().state == 3) {
                            activity.enterIdle(false);
                        } else {
                            activity.restartPending = false;
                            activity.updateStatusViews();
                            activity.scheduleStatusRefresh();
                        }
                    }
                    return;
                }
            case 4:
                {
                    activity.showIdleScreen();
                    return;
                }
            case 5:
                {
                    MainActivity activity = this.activity;
                    activity.applyDisplayMode(activity.displayMode);
                    return;
                }
            case 6:
                {
                    activity.showNotice(null, true);
                    return;
                }
            case 7:
                {
                    MainActivity activity = this.activity;
                    // Stops playback first, then resets the shared tracker under its lock, so
                    // readers see the new generation and the cleared events together.
                    activity.stopPlayback();
                    SessionTracker tracker = SessionRegistry.tracker;
                    if (tracker != null) {
                        synchronized (tracker) {
                            // Start a new generation so late events of the old session are ignored.
                            SessionState previous = tracker.state;
                            tracker.state = new SessionState(previous.id, previous.name, previous.kind,
                                    ++tracker.generation, false, true, previous.extras);
                            tracker.active = false;
                            tracker.events.clear();
                            SessionMonitor monitor = tracker.monitor;
                            if (monitor != null) {
                                // Cancellation is only flagged on the monitor; the tracker keeps
                                // the same monitor reference.
                                monitor.cancelled = true;
                            }
                        }
                    }
                    // Home is refreshed after the tracker lock is released.
                    activity.refreshHome();
                    return;
                }
            case 8:
                {
                    MainActivity activity = this.activity;
                    if (activity.isStageVisible()) {
                        ControlPanel panel = activity.controlPanel;
                        // Example: stage visible and panel null gives true; stage visible with a
                        // visible panel, or stage hidden, gives false.
                        if (panel == null || !panel.visible) {
                            enabled = true;
                        }
                    }
                    activity.focusGuard.setEnabled(enabled);
                    return;
                }
            case 9:
                {
                    MainActivity activity = this.activity;
                    // Loading is always hidden; the update cleanup below runs only in the
                    // foreground, with home visible and no overlay visible.
                    activity.hideLoading();
                    if (activity.foreground) {
                        View homeView = activity.homeView;
                        if (homeView != null && homeView.getVisibility() == View.VISIBLE) {
                            View overlayView = activity.overlayView;
                            if (overlayView == null || overlayView.getVisibility() != View.VISIBLE) {
                                AppUpdateStore updateStore = new AppUpdateStore(activity);
                                AppUpdateState updateState = updateStore.state();
                                // The update to this version finished: clear its state and notification.
                                if (updateState.isInstalledVersion(20402)
                                        || updateState.isFinished() && updateState.targetVersionCode == 20402) {
                                    updateStore.markCompletionShown();
                                    // Runtime exceptions from the service lookup or from cancel
                                    // are swallowed, so this cleanup cannot break the home screen
                                    // path.
                                    try {
                                        NotificationManager notificationManager =
                                                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                        if (notificationManager != null) {
                                            notificationManager.cancel(4997461);
                                        }
                                    } catch (RuntimeException ignored) {
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            // Same effect as code 0.
            case 10:
                {
                    activity.refreshConnection();
                    return;
                }
            case 11:
                {
                    activity.continueStartup();
                    return;
                }
            // Unknown codes end the activity.
            default:
                activity.finish();
                return;
        }
    }
}
