package app.update;

import com.jalrobex.labi.cast.receiver.MainActivity;

import app.castplayer.EventTask;
import app.playback.PlaybackAdapter;

/**
 * A step of the home screen's deferred legal check (PlaybackAdapter in its check form: the
 * activity in tertiary, the check in primary). Kind 2: consent is given and the launch goes on.
 * Kind 0 (the legal source became ready) and kind 1 (the check was blocked or failed): the consent
 * dialog is shown again for a fresh check; kind 0 only while the check is still the activity's.
 */
public final class PlaybackUpdateStep implements Runnable {
    public final PlaybackAdapter adapter;
    public final int kind;

    public PlaybackUpdateStep(PlaybackAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        PlaybackAdapter adapter = this.adapter;
        switch (kind) {
            case 0:
                if (adapter.isActivityGone()) {
                    return;
                }
                ((MainActivity) adapter.tertiary).showLegalDialog();
                return;
            case 1:
                ((MainActivity) adapter.tertiary).showLegalDialog();
                return;
            default:
                new EventTask(adapter, 0, adapter.primary, 5).run();
                return;
        }
    }
}
