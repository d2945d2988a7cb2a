/*
 * Handles view clicks by resolving the stored request on its owner, with false for kind 0 and true
 * for every other kind, so one class covers both answers of a request.
 */
package app.system;

import android.view.View;

import app.playback.ComponentHolder;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

public final class ViewClickHandler implements View.OnClickListener {
    public final int kind;
    public final EncryptedPayload owner;
    public final ComponentHolder request;

    public ViewClickHandler(EncryptedPayload owner, ComponentHolder request, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onClick(View v) {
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
