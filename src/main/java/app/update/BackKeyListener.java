/*
 * Dialog key listener that acts only when the Back key is released. It returns false for null
 * events, key-down events and other keys, so the dialog handles those normally. Mode 0 finishes
 * the activity unless the notice is a new version, in which case it cancels the download and
 * dismisses. Other modes finish the activity only for forced notices and otherwise dismiss.
 */
package app.update;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final int mode;
    public final AppUpdater owner;
    public final UpdateNotice item;

    public BackKeyListener(AppUpdater owner, UpdateNotice item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0: {
                AppUpdater c = owner;
                UpdateNotice notice = item;
                if (event == null) {
                    return false;
                }
                int action = event.getAction();
                boolean consumed = true;
                // Key-down and other keys return false.
                if (action != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // A null notice is handled like an old version, so the activity finishes instead
                // of the notice being dereferenced.
                if (notice == null || !notice.isNewVersion()) {
                    c.activity.finish();
                    return true;
                }
                c.cancelDownload();
                c.dismissAndRemember(notice);
                return consumed;
            }
            default: {
                AppUpdater c2 = owner;
                UpdateNotice notice2 = item;
                if (event == null) {
                    return false;
                }
                int action = event.getAction();
                boolean consumed = true;
                if (action != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // This branch has no null check, so the notice must be non-null here.
                if (notice2.isForced()) {
                    c2.activity.finish();
                    return true;
                }
                c2.dismissAndRemember(notice2);
                return consumed;
            }
        }
    }
}
