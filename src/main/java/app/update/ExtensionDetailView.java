package app.update;

import android.view.View;

/** The settings page: its update badge and the busy state that blocks its actions. */
public final class ExtensionDetailView {
    public final View root;
    public Object payloadFingerprint;
    public boolean busy;

    public ExtensionDetailView(View root, View updateBadge) {
        this.root = root;
        this.payloadFingerprint = updateBadge;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        root.setAlpha(busy ? 0.6f : 1f);
        root.setEnabled(!busy);
    }
}
