/*
 * Handles dialog button clicks by resolving the stored request on its owner. Kind 0 passes false
 * and every other kind passes true, so one class covers both answers. The which argument is
 * ignored.
 */
package app.system;

import android.content.DialogInterface;

import app.playback.ComponentHolder;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

public final class ClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final EncryptedPayload owner;
    public final ComponentHolder request;

    public ClickHandler(EncryptedPayload owner, ComponentHolder request, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (this.kind) {
            case 0:
                this.owner.resolve(this.request, false);
                return;
            default:
                this.owner.resolve(this.request, true);
                return;
        }
    }
}
