/*
 * Runs one of three legal-dialog actions on the PlaybackActivity held as the player's delegate.
 * Code 0 dismisses and reshows the dialog unless the activity is finishing, and code 1 does so
 * unconditionally. Any other code treats the dialog as accepted.
 */
package app.update;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

public final class PlayerActionRunnable implements Runnable {
    public final int code;
    public final CastReceiverSupport player;

    public PlayerActionRunnable(CastReceiverSupport player, int code) {
        this.code = code;
        this.player = player;
    }

    @Override
    public final void run() {
        CastReceiverSupport support = this.player;
        switch (this.code) {
            case 0: {
                if (!support.isActivityFinishing()) {
                    PlaybackActivity activity = (PlaybackActivity)support.delegate;
                    activity.legalDialog.dismiss();
                    int mode = PlaybackActivity.DEFAULT_MODE;
                    activity.showLegalDialog();
                }
                break;
            }
            case 1: {
                PlaybackActivity activity = (PlaybackActivity)support.delegate;
                activity.legalDialog.dismiss();
                int mode = PlaybackActivity.DEFAULT_MODE;
                activity.showLegalDialog();
                break;
            }
            default: {
                // Acceptance hides the dialog, records it as not visible, reports the consent
                // launch reason and then opens projection admission on the playback session.
                PlaybackActivity activity = (PlaybackActivity)support.delegate;
                activity.legalDialog.dismiss();
                activity.legalVisible = false;
                activity.deliverLaunchReason("legal-consent-accepted");
                activity.playbackSession.setProjectionAdmission(true);
            }
        }
    }
}
