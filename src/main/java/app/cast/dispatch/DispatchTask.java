/*
 * Runs one deferred callback chosen by kind, using value as its argument and casting target to the
 * type that kind expects. Kind 0 passes value to an RTSP media period. Kind 1 sends feedback with
 * 0 and value. Kind 2 applies an audio focus change to the listener's focus owner. Any other kind
 * treats target as the main activity and value as a permission request code: it refreshes
 * permission settings, then completes a permission flow waiting on that code.
 */
package app.cast.dispatch;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.jalrobex.labi.cast.receiver.MainActivity;

import app.update.RequestTracker;
import app.castplayer.Assertions;
import playback.events.AudioFocusListener;
import playback.events.AudioFocusOwner;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The argument order is value, kind, target, unlike the field order. A target of the wrong
     * type for kind fails with a ClassCastException when run executes, not at construction.
     */
    public DispatchTask(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod rtspSource = (com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod) target;
                rtspSource.E(value);
                break;
            case 1:
                RtcpFeedbackController feedbackController = (RtcpFeedbackController) target;
                feedbackController.sendFeedback(0, value);
                break;
            case 2:
                AudioFocusOwner focusOwner = ((AudioFocusListener) target).owner;
                int i = value;
                // Focus codes -3 and -2 share one branch. Code -1 sends command -1 and then
                // releases focus, code 1 sets state 1 and sends command 1, and any other code is
                // just logged.
                if (i != -3 && i != -2) {
                    if (i != -1) {
                        if (i != 1) {
                            Assertions.logWarning("AudioFocusManager", "Unknown focus change type: " + i);
                        } else {
                            focusOwner.setFocusState(1);
                            focusOwner.sendPlayerCommand(1);
                        }
                    } else {
                        focusOwner.sendPlayerCommand(-1);
                        focusOwner.releaseFocus();
                    }
                } else {
                    AudioAttributes audioAttributes = focusOwner.audioAttributes;
                    // Code -2 always sends command 0 and sets state 2. Code -3 does the same only
                    // when audio attributes exist with B equal to 1; otherwise it sets state 3 and
                    // sends no command.
                    if ((audioAttributes == null || audioAttributes.B != 1 ? false : true) || i == -2) {
                        focusOwner.sendPlayerCommand(0);
                        focusOwner.setFocusState(2);
                    } else {
                        focusOwner.setFocusState(3);
                    }
                }
                break;
            default:
                MainActivity activity = (MainActivity) target;
                int requestCode = this.value;
                if (activity.settings != null) {
                    if (requestCode == 1001) {
                        boolean granted = activity.hasLocationPermission();
                        boolean showRationale;
                        try {
                            // Below API 23 no rationale is checked, and any throw from the check
                            // counts as no rationale.
                            showRationale = android.os.Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION");
                        } catch (Throwable e) {
                            showRationale = false;
                        }
                        // Settings are marked as required only when access is denied and no
                        // rationale should be shown. For example, granted false and rationale
                        // false gives setPermissionSettingsRequired(1, true).
                        activity.settings.setPermissionSettingsRequired(1, !granted && !showRationale);
                    } else if (requestCode == 1002) {
                        boolean granted = activity.hasNotificationPermission();
                        boolean showRationale;
                        try {
                            showRationale = android.os.Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                        } catch (Throwable e) {
                            showRationale = false;
                        }
                        activity.settings.setPermissionSettingsRequired(4, !granted && !showRationale);
                    }
                }
                RequestTracker flow = activity.permissionFlow;
                // Only a flow waiting on this request code receives the fresh permission state
                if (flow != null && flow.state == 3 && flow.retryCount == requestCode) {
                    flow.finish(flow.queryState());
                }
                break;
        }
    }
}
