/*
 * Handles keys for two dialogs, chosen by kind. Kind 0 drives a two-choice request: arrow presses
 * move focus, and a release that matches the recorded press resolves the request, with back as
 * false and a confirm key by which of the two views has focus. The other kind marks that a key
 * went down on the update dialog and dismisses the dialog when back is released.
 */
package app.system;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import app.playback.ComponentHolder;
import app.playback.PendingFrame;
import app.update.UpdateDialogBuilder;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

public final class KeyHandler implements DialogInterface.OnKeyListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public KeyHandler(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
        switch(this.kind) {
            case 0: {
                EncryptedPayload owner = (EncryptedPayload)this.owner;
                ComponentHolder holder = (ComponentHolder)owner.second;
                ComponentHolder holder2 = (ComponentHolder)this.payload;
                // Keys act only while this request is the owner's current one. Either way kind 0
                // returns true, so every key is consumed.
                if(holder == holder2) {
                    int action = event.getAction();
                    PendingFrame frame = (PendingFrame)holder2.owner;
                    if(action == KeyEvent.ACTION_DOWN) {
                        int deviceId = event.getDeviceId();
                        long downTime = event.getDownTime();
                        // The first press records its key, device and down time on the frame.
                        // Repeats leave that record alone, so the release is matched against the
                        // original press.
                        if(event.getRepeatCount() <= 0) {
                            frame.bufferIndex = key;
                            frame.flags = deviceId;
                            frame.presentationUs = downTime;
                        }

                        if(event.getRepeatCount() == 0) {
                            // Left and up move focus to index 0, right and down to index 1;
                            // auto-repeat presses do not move focus.
                            if(key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_UP) {
                                owner.moveFocus(holder2, 0);
                            }

                            if(key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                                owner.moveFocus(holder2, 1);
                            }
                        }
                    }
                    else if(event.getAction() == KeyEvent.ACTION_UP && frame.consumeIfMatches(key, event.getDeviceId(), event.getDownTime(), event.isCanceled())) {
                        // Reaching here means consumeIfMatches accepted the release's key, device,
                        // down time and canceled flag against the recorded press; only back and
                        // the confirm keys then resolve.
                        if(key == KeyEvent.KEYCODE_BACK) {
                            owner.resolve(holder2, false);
                        }
                        else if(key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                            View focus = EncryptedPayload.findFocusView(holder2, 0);
                            View focus2 = EncryptedPayload.findFocusView(holder2, 1);
                            // Confirm is true only when view 1 has focus and view 0 does not; if
                            // neither view has focus the answer is false.
                            boolean confirm = focus2 != null && focus2.hasFocus() && (focus == null || !focus.hasFocus());
                            owner.resolve(holder2, confirm);
                        }
                    }
                }

                return true;
            }
            default: {
                UpdateDialogBuilder builder = (UpdateDialogBuilder)this.owner;
                // Only a back release is consumed; every other event returns false, so the dialog
                // handles it normally.
                boolean handled = true;
                if(event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // keyDown records that a key went down while this dialog was open;
                    // DismissHandler kind 2 resets it.
                    builder.keyDown = true;
                }

                if(event != null && event.getAction() == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_BACK) {
                    ((AlertDialog)this.payload).dismiss();
                }
                else {
                    handled = false;
                }

                return handled;
            }
        }
    }
}
