/*
 * Routes dialog key events by kind. Kind 0 drives a web page session from the remote. Kind 1
 * closes a legal dialog when the back key is released, and any other kind dismisses the target
 * alert dialog on that release. For a session, the select key switches on a paused mode in which
 * keys go straight to the web view. Outside that mode, back and arrow keys become "back" and
 * "scroll" commands on the session's pending task.
 */
package app.system;

import app.playback.PendingFrame;
import app.update.LegalDialogController;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyHandler implements DialogInterface.OnKeyListener {
    public final Object target;
    public final int kind;

    public DialogKeyHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0:
                WebPageSession owner = (WebPageSession) target;
                // Returning true swallows every key while the session is inactive or has no web
                // view, so the dialog never acts on those keys.
                if (!owner.isActive() || owner.webView == null) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        PendingFrame gate = owner.gate;
                        int deviceId = event.getDeviceId();
                        long downTime = event.getDownTime();
                        // Only the first press is recorded, not repeats. A held back key therefore
                        // keeps the original key code, device and down time, which the release
                        // must match.
                        if (event.getRepeatCount() <= 0) {
                            gate.bufferIndex = keyCode;
                            gate.flags = deviceId;
                            gate.presentationUs = downTime;
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP
                            && owner.gate.consumeIfMatches(keyCode, event.getDeviceId(),
                                    event.getDownTime(), event.isCanceled())) {
                        // A matched back release first leaves paused mode and resets focus on the
                        // web view. Only when the session is not paused does it send "back".
                        if (owner.paused) {
                            owner.paused = false;
                            owner.webView.clearFocus();
                            owner.webView.requestFocus();
                        } else if (owner.pendingTask != null) {
                            owner.pendingTask.submitLocal("back", "");
                        }
                    }
                    return true;
                }
                // Other keys act only on press. Their releases are consumed so they do not reach
                // the dialog.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getRepeatCount() > 0) {
                        return true;
                    }
                    // The first select press enters paused mode. Later presses are sent to the web
                    // view together with a made-up release, because the real release is swallowed
                    // above.
                    if (!owner.paused) {
                        owner.paused = true;
                        owner.webView.requestFocus();
                    } else {
                        owner.webView.dispatchKeyEvent(event);
                        owner.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                    }
                    return true;
                }
                int dx = 0;
                int dy = 0;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        dy = -1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        dy = 1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        dx = -1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        dx = 1;
                        break;
                    // Keys other than the four arrows return false, so the dialog can still handle
                    // them.
                    default:
                        return false;
                }
                if (owner.paused) {
                    return owner.webView.dispatchKeyEvent(event);
                }
                // Each arrow sets only one axis, and the direction test checks the horizontal axis
                // first: dx of -1 gives "left", dy of 1 gives "down".
                if (owner.pendingTask != null) {
                    owner.pendingTask.submitLocal("scroll",
                            (dx < 0 ? "left" : dx > 0 ? "right" : dy < 0 ? "up" : "down"));
                }
                return true;
            case 1:
                LegalDialogController owner2 = (LegalDialogController) target;
                // Dismisses on back release.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (owner2.dialog != null) {
                        owner2.dialog.dismiss();
                        owner2.dialog = null;
                    }
                    return true;
                }
                return false;
            default:
                // Unlike kind 1, this dismisses the target directly and clears no reference to it.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((AlertDialog) target).dismiss();
                    return true;
                }
                return false;
        }
    }
}
