/*
 * Runnable that applies one of two update-dialog outcomes through its owner. Mode 0 only dismisses
 * the notice and remembers it. Any other mode first cancels the download, then dismisses a
 * new-version notice or finishes the activity for any other notice.
 */
package app.update;

public final class ActionTask implements Runnable {
    public final int mode;
    public final AppUpdater owner;
    public final UpdateNotice item;

    public ActionTask(AppUpdater owner, UpdateNotice item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.dismissAndRemember(item);
                return;
            default:
                AppUpdater c = owner;
                c.cancelDownload();
                UpdateNotice notice = item;
                if (notice.isNewVersion()) {
                    c.dismissAndRemember(notice);
                } else {
                    c.activity.finish();
                }
                return;
        }
    }
}
