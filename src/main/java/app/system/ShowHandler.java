/*
 * As soon as the dialog appears, asks the owner to move focus to index 0 for the stored request,
 * the same index that the left and up keys select.
 */
package app.system;

import android.content.DialogInterface;

import app.playback.ComponentHolder;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

public final class ShowHandler implements DialogInterface.OnShowListener {
    public final EncryptedPayload host;
    public final ComponentHolder request;

    public ShowHandler(EncryptedPayload host, ComponentHolder request) {
        super();
        this.host = host;
        this.request = request;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.host.moveFocus(this.request, 0);
    }
}
