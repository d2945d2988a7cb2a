/*
 * Handles a dialog being cancelled, in one of two ways chosen by kind. Kind 0 resolves the owner's
 * request with false. Any other kind records the update notice as dismissed, but only when the
 * notice reports a new version. The owner and payload are untyped and cast per kind, so
 * constructor arguments must match the kind given.
 */
package app.system;

import android.content.DialogInterface;

import app.playback.ComponentHolder;
import app.update.AppUpdater;
import app.update.UpdateNotice;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public CancelHandler(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onCancel(DialogInterface di) {
        switch (this.kind) {
            case 0:
                ((EncryptedPayload) this.owner).resolve((ComponentHolder) this.payload, false);
                return;
            default: {
                AppUpdater updater = (AppUpdater) this.owner;
                UpdateNotice notice = (UpdateNotice) this.payload;
                if (notice.isNewVersion()) {
                    updater.rememberDismissed(notice);
                }

                return;
            }
        }
    }
}
